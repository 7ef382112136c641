/*
 * Robolectric tests of the main screen's video list, its selection mode, its navigation drawer and
 * its record button. Each test first writes sized files with faked duration metadata into the
 * storage folder. launch then builds the activity and fills the shared controller, activity and
 * list fields, and destroy tears the activity down after each test. The helpers poll the main
 * looper until the list's adapter and its laid-out rows agree on a count, and only then read row
 * views. The record tests follow the intents that pass between the activity and
 * ScreenCaptureService, and the service is driven by hand with those same intents.
 */
package com.dorvetro.quick.presentation.main_activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvetro.quick.R;
import com.dorvetro.quick.app.permissions.Permission;
import com.dorvetro.quick.app.utils.Constants;
import com.dorvetro.quick.app.utils.Message;
import com.dorvetro.quick.app.utils.Preferences;
import com.dorvetro.quick.presentation.settings.SettingsActivity;
import com.dorvetro.quick.presentation.view_video.ViewVideo;
import com.dorvetro.quick.service.ScreenCaptureService;
import com.dorvetro.quick.stubs.ScreenCaptureConsent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read once per test instance from Preferences, so this is the folder the activity lists and
     * the folder video writes into.
     */
    private final File storage = new File(new Preferences(app).getSTORAGE());
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecyclerView list;

    @After
    public void destroy() {
        // Null when a test fails before launch.
        if (controller != null) controller.destroy();
    }

    /**
     * Polls at most 200 times. Each pass sleeps 5 ms of real time and moves the main looper's
     * clock 20 ms ahead, so work on other threads can post its result back. It returns quietly on
     * timeout, so callers must assert afterwards.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** A video of the given age and duration, 1,048,576 bytes long. */
    private File video(String name, long ageMillis, String durationMillis) throws Exception {
        // Creates the folder on the first call, which is why missingOrEmptyFolderShowsEmptyList
        // can start with no folder at all.
        storage.mkdirs();
        File file = new File(storage, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Setting the length gives the file its size without writing data; the list shows this
            // size as "1.02 MB".
            out.setLength(1048576);
        }
        // Backdating the file controls the sort order: a larger ageMillis places the row lower in
        // the newest-first list.
        file.setLastModified(System.currentTimeMillis() - ageMillis);
        // Registers the duration for the file's URI, so a MediaMetadataRetriever opened on this
        // file reports it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(file)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, durationMillis);
        return file;
    }

    private void launch(boolean granted) throws Exception {
        // Permissions must be granted before setup runs, because the activity checks them while it
        // is being created.
        if (granted) shadowOf(app).grantPermissions(Constants.PERMISSIONS_AUDIO_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.list);
        // Expects one row for each entry in the storage folder, or none when the folder doesn't
        // exist.
        if (granted) waitForRows(storage.isDirectory() ? storage.listFiles().length : 0);
    }

    private void waitForRows(int count) throws InterruptedException {
        // The condition also requires that many laid-out children, so that
        // findViewHolderForAdapterPosition has a view to return afterwards.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count && list.getChildCount() == count);
        assertEquals(count, list.getAdapter().getItemCount());
    }

    private String rowText(int position, int id) {
        // Throws NullPointerException if the row at that position isn't laid out.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // Lets pending layout from an earlier click or long-press run first, so the holder
        // reflects the current selection.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given text exactly,
     * or null.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void clickDrawerItem(int name) {
        // Drawer rows are located by their visible label; clicks go to the nearest ancestor that
        // has a listener.
        View view = withText(activity.getWindow().getDecorView(), activity.getString(name));
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    @Test
    public void listsVideosNewestFirstWithDateDurationAndSize() throws Exception {
        // 3,725,000 ms is 62 min 5 s; the row below asserts "62:05", so minutes are not rolled
        // over into hours.
        File older = video("older.mp4", 60000, "3725000");
        video("newer.mp4", 1000, "125000");
        launch(true);
        // The newer file comes first; 125,000 ms shows as "02:05".
        assertEquals("02:05", rowText(0, R.id.duration));
        assertEquals("62:05", rowText(1, R.id.duration));
        assertEquals("1.02 MB", rowText(0, R.id.size));
        assertEquals(java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
                .format(new java.util.Date(older.lastModified())), rowText(1, R.id.video_time));

        // An age of zero makes this file the newest, so after the refresh it moves to position 0
        // with "00:01".
        video("latest.mp4", 0, "1000");
        // The list only reloads on this EventBus message, not on its own.
        EventBus.getDefault().post(new Message(Message.ACTION_UPDATE_LIST));
        waitForRows(3);
        assertEquals("00:01", rowText(0, R.id.duration));
    }

    @Test
    public void missingOrEmptyFolderShowsEmptyList() throws Exception {
        launch(true);
        // The folder is created only after launch, and the refresh message makes the activity
        // re-read it.
        storage.mkdirs();
        EventBus.getDefault().post(new Message(Message.ACTION_UPDATE_LIST));
        waitForRows(0);
    }

    @Test
    public void listWaitsForPermissionsAndStaysEmptyWhenDenied() throws Exception {
        video("clip.mp4", 0, "1000");
        launch(false);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(Constants.PERMISSIONS_AUDIO_STORAGE, asked);
        // With one permission denied nothing may load, so this waits the full timeout before
        // asserting the adapter is still null.
        activity.onRequestPermissionsResult(Constants.MY_PERMISSIONS_REQUEST, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        waitFor(() -> false);
        assertNull(list.getAdapter());
        // A later result that grants both permissions makes the file appear.
        activity.onRequestPermissionsResult(Constants.MY_PERMISSIONS_REQUEST, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitForRows(1);
    }

    @Test
    public void rationaleDialogAsksUnderTheCallersRequestCode() throws Exception {
        launch(false);
        // Turning the rationale on makes Permission show a dialog before it asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        new Permission(activity).requestPermissions(activity, Constants.STORAGE_PERMISSIONS_REQUEST, Constants.PERMISSIONS_STORAGE, "", null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The request made from the dialog must carry the code the caller passed in, not a fixed
        // one.
        assertEquals(Constants.STORAGE_PERMISSIONS_REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void tapOnRowOpensThatVideo() throws Exception {
        video("older.mp4", 60000, "1000");
        File newer = video("newer.mp4", 0, "1000");
        launch(true);
        // Position 0 holds the newer file, which is why its path is expected in the "file" extra.
        row(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewVideo.class.getName(), open.getComponent().getClassName());
        assertEquals(newer.getAbsolutePath(), open.getStringExtra("file"));
    }

    private ActionMode actionMode() {
        // Read through reflection; null whenever no selection mode is active.
        return ReflectionHelpers.getField(activity, "actionMode");
    }

    @Test
    public void longPressSelectsRowsToShareOrDelete() throws Exception {
        File older = video("older.mp4", 60000, "1000");
        File newer = video("newer.mp4", 0, "1000");
        launch(true);
        // The long-press starts the mode with row 0 selected; the tap on row 1 then adds to the
        // selection instead of opening the video.
        row(0).performLongClick();
        row(1).performClick();
        assertEquals("2", actionMode().getTitle().toString());
        assertNull("taps select while the mode is on", shadowOf(activity).getNextStartedActivity());

        // Sharing sends every selected file as a content URI from the app's provider, inside a
        // chooser.
        actionMode().getMenu().performIdentifierAction(R.id.share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("content", uris.get(0).getScheme());
        assertEquals("com.dorvetro.quick.provider", uris.get(0).getAuthority());
        assertNull("sharing ends the mode", actionMode());
        assertEquals(0, ((com.dorvetro.quick.presentation.main_activity.adapter.RVAdapter) list.getAdapter()).getSelectedCount());

        // Row 1 is the older file, so deleting the new single selection removes it and keeps the
        // newer one.
        row(1).performLongClick();
        actionMode().getMenu().performIdentifierAction(R.id.delete, 0);
        assertFalse(older.exists());
        assertTrue(newer.exists());
        waitForRows(1);
    }

    @Test
    public void togglingOffTheLastSelectedRowEndsSelection() throws Exception {
        video("clip.mp4", 0, "1000");
        launch(true);
        row(0).performLongClick();
        assertNotNull(actionMode());
        // Deselecting the only selected row drops the count to zero and closes the mode, so the
        // next tap opens the video again.
        row(0).performClick();
        assertNull(actionMode());
        row(0).performClick();
        assertEquals(ViewVideo.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerOpensSettingsAndDeletesAllAfterConfirm() throws Exception {
        File clip = video("clip.mp4", 0, "1000");
        launch(true);
        clickDrawerItem(R.string.settings_title);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Delete all only shows a confirmation; files go only after the positive button.
        clickDrawerItem(R.string.delete_all);
        assertTrue("asked first", clip.exists());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(clip.exists());
        waitForRows(0);
    }

    @Test
    public void recordButtonRoundTripThroughServiceMessages() throws Exception {
        // With overlay drawing allowed, the record button starts the service directly.
        ShadowSettings.setCanDrawOverlays(true);
        launch(true);
        TextView button = activity.findViewById(R.id.record);
        button.performClick();
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(Constants.SERVICE.ACTION_INTENT_CAPTURE, start.getAction());
        assertEquals(activity.getString(R.string.stop), button.getText().toString());

        // The service is started with the activity's own intent, and the consent request it causes
        // appears as the main activity's activity-for-result.
        ServiceController<ScreenCaptureService> service = Robolectric.buildService(ScreenCaptureService.class, start).create().startCommand(0, 1);
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // An OK consent result is passed to the service as ACTION_START_CAPTURE together with the
        // result code.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, ScreenCaptureConsent.grant());
        Intent granted = shadowOf(activity).getNextStartedService();
        assertEquals(Constants.SERVICE.ACTION_START_CAPTURE, granted.getAction());
        assertEquals(Activity.RESULT_OK, granted.getIntExtra(Constants.EXTRA.CODE, 0));
        service.withIntent(granted).startCommand(0, 2);
        // The recorder is built off the main thread; idling 3 s afterwards covers the countdown
        // before recording starts.
        waitFor(() -> ReflectionHelpers.getField(service.get(), "mMediaRecorder") != null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        MediaRecorder recorder = ReflectionHelpers.getField(service.get(), "mMediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, ((ShadowMediaRecorder) Shadow.extract(recorder)).getState());

        button.performClick();
        Intent stop = shadowOf(activity).getNextStartedService();
        assertEquals("a running service is stopped", Constants.SERVICE.ACTION_STOP_SERVICE, stop.getAction());
        service.withIntent(stop).startCommand(0, 3);
        assertEquals(activity.getString(R.string.record), button.getText().toString());
        service.destroy();

        // A cancelled consent also results in a stop request to the service.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals(Constants.SERVICE.ACTION_STOP_SERVICE, shadowOf(activity).getNextStartedService().getAction());
    }

    @Test
    public void recordButtonAsksForOverlayFirst() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        launch(true);
        activity.findViewById(R.id.record).performClick();
        assertNull(shadowOf(activity).getNextStartedService());
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals(Constants.REQUEST_OVERLAY_PERMISSION, asked.requestCode);
        // Overlay drawing is switched on before the result arrives, and the result code is
        // CANCELED; the service still starts, so the activity re-checks the permission instead of
        // relying on the result code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Constants.SERVICE.ACTION_INTENT_CAPTURE, shadowOf(activity).getNextStartedService().getAction());
    }
}
