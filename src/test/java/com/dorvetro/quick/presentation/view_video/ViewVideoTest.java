/*
 * Robolectric tests of the video viewer, which reads its video path from the "file" extra. Each
 * test mounts external storage and writes a 1,048,576-byte file into the app's external files
 * folder. The tests cover playback, the error exits, and the share, delete and info menu actions.
 * The shadow named in @Config supplies the content URI that sharing uses.
 */
package com.dorvetro.quick.presentation.view_video;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;
import android.widget.VideoView;

import com.dorvetro.quick.R;
import com.dorvetro.quick.presentation.main_activity.MainActivity;
import com.dorvetro.quick.stubs.MediaScannerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.Date;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerStandIn.class)
public class ViewVideoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        // Tests default to mounted storage; unmountedStorageShowsNoSdCardAndGoesBack overrides
        // this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private File video() throws Exception {
        // The file has no duration or size metadata unless a test registers it with
        // ShadowMediaMetadataRetriever.
        File file = new File(app.getExternalFilesDir(null), "1700000000000.mp4");
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(1048576);
        }
        return file;
    }

    private ViewVideo open(File file) {
        // setup takes the activity through resume, so playback has already been requested when
        // this returns.
        return Robolectric.buildActivity(ViewVideo.class,
                new Intent(app, ViewVideo.class).putExtra("file", file.getPath())).setup().get();
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void playsTheFileOfTheFileExtra() throws Exception {
        File file = video();
        ViewVideo activity = open(file);
        ShadowVideoView player = shadowOf((VideoView) activity.findViewById(R.id.video_view));
        assertEquals(file.getPath(), player.getVideoPath());
        // The player is started, not only given the path.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }

    @Test
    public void withoutFileExtraShowsErrorAndGoesBack() {
        // Without the extra the activity shows the error toast and finishes during setup.
        ViewVideo activity = Robolectric.buildActivity(ViewVideo.class).setup().get();
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unmountedStorageShowsNoSdCardAndGoesBack() throws Exception {
        // Storage is checked before the file is used, so a removed card ends the screen even
        // though the file exists.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ViewVideo activity = open(video());
        assertEquals(app.getString(R.string.no_sd_card), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareOpensChooserWithScannedContentUri() throws Exception {
        ViewVideo activity = open(video());
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI is the one the scan reports, not a file URI.
        assertEquals("content://media/external/video/media/1", uri.toString());
    }

    @Test
    public void deleteAsksThenRemovesFileAndReturnsToList() throws Exception {
        File file = video();
        ViewVideo activity = open(file);
        shadowOf(activity).clickMenuItem(R.id.delete);
        // The negative button leaves both the file and the screen as they are, so delete can be
        // tried again.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue("cancel keeps the file", file.exists());
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.delete);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(file.exists());
        // A confirmed delete finishes the viewer and starts MainActivity.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private String[] info(ViewVideo activity) throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.info);
        // The dialog can appear only after work posted back to the main looper, so this polls up
        // to 200 times for it.
        for (int i = 0; i < 200 && latestDialog() == null; i++) {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idle();
        }
        // Returns the date line first and the info text second.
        return new String[]{((TextView) latestDialog().findViewById(R.id.date)).getText().toString(),
                ((TextView) latestDialog().findViewById(R.id.info)).getText().toString()};
    }

    @Test
    public void infoShowsDatePathDurationResolutionAndSize() throws Exception {
        File file = video();
        DataSource source = DataSource.toDataSource(app, Uri.fromFile(file));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1080");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1920");
        String[] shown = info(open(file));
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(file.lastModified())), shown[0]);
        // 125,000 ms shows as "02:05", width and height join as "1080 X 1920", and the file's size
        // shows as "1.02 MB".
        assertEquals(app.getString(R.string.video_info, file.getPath(), "02:05", "1080 X 1920", "1.02 MB"), shown[1]);
    }

    @Test
    public void infoOfVideoWithoutMetadataStillShowsDateAndPath() throws Exception {
        File file = video();
        String[] shown = info(open(file));
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(file.lastModified())), shown[0]);
        // Without metadata the info still starts with the path line; this check compares against
        // the English "Path: " text.
        assertTrue(shown[1].startsWith("Path: " + file.getPath() + "\n"));
    }
}
