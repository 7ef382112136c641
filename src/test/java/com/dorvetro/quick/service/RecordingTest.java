/*
 * Robolectric tests of ScreenCaptureService's floating controller, covering the path from a tap,
 * through FetchActivity's consent request and the 3-2-1 countdown, to recording. Overlay views are
 * found in the shadow window manager, and the recorder is read from the service's private field.
 * Every EventBus Message action posted while a test runs is collected in messages. The helpers
 * chain in this order: tapController builds the service and taps, grantConsent answers consent and
 * starts capture, and startRecording runs the countdown. Later tests cover pausing, shake mode,
 * dragging, and the retries after a media server failure.
 */
package com.dorvetro.quick.service;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorvetro.quick.FetchActivity;
import com.dorvetro.quick.R;
import com.dorvetro.quick.app.utils.Constants;
import com.dorvetro.quick.app.utils.Message;
import com.dorvetro.quick.app.utils.Preferences;
import com.dorvetro.quick.presentation.view_video.ViewVideo;
import com.dorvetro.quick.stubs.ScreenCaptureConsent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by onMessage; tests only check whether an action is present.
     */
    private final List<String> messages = new ArrayList<>();
    private ServiceController<ScreenCaptureService> service;
    private ActivityController<FetchActivity> fetch;

    @Before
    public void register() {
        // Each test starts as a new process would, without an earlier test's projection.
        ScreenCaptureService.mMediaProjection = null;
        // Registering this test object is what makes onMessage receive posts.
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onMessage(Message message) {
        messages.add(message.action);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Unlike the main screen's helper this only runs tasks that are already due, so it waits
        // for background threads without moving the clock and can't run the countdown early.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idle();
        }
    }

    private View controller() {
        // Returns the last added window that contains the eye view, or null when the service
        // hasn't added one.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        View found = null;
        for (View view : views) if (view.findViewById(R.id.clEye) != null) found = view;
        return found;
    }

    private MediaRecorder recorder() {
        // Null before a recording starts and again after it stops.
        return ReflectionHelpers.getField(service.get(), "mMediaRecorder");
    }

    private boolean isRecording() {
        MediaRecorder recorder = recorder();
        return recorder != null && ((ShadowMediaRecorder) Shadow.extract(recorder)).getState() == ShadowMediaRecorder.STATE_RECORDING;
    }

    /** A tap on the idle controller: FetchActivity asks for the consent that the test answers. */
    private ActivityController<FetchActivity> tapController() {
        // Creating the service adds the idle controller window; no start command is sent yet.
        service = Robolectric.buildService(ScreenCaptureService.class).create();
        controller().findViewById(R.id.clEye).performClick();
        Intent fetch = shadowOf(app).getNextStartedActivity();
        assertEquals(FetchActivity.class.getName(), fetch.getComponent().getClassName());
        // Only created, not resumed; create is enough for it to ask for consent.
        return Robolectric.buildActivity(FetchActivity.class, fetch).create();
    }

    private void grantConsent() throws Exception {
        fetch = tapController();
        Intent consent = shadowOf(fetch.get()).getNextStartedActivityForResult().intent;
        // A granted consent makes FetchActivity start the service with ACTION_START_CAPTURE and
        // the result code.
        shadowOf(fetch.get()).receiveResult(consent, Activity.RESULT_OK, ScreenCaptureConsent.grant());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(Constants.SERVICE.ACTION_START_CAPTURE, start.getAction());
        assertEquals(Activity.RESULT_OK, start.getIntExtra(Constants.EXTRA.CODE, 0));
        service.withIntent(start).startCommand(0, 1);
    }

    private View startRecording() throws Exception {
        grantConsent();
        // The countdown label is shown only after the recorder has been built off the main thread.
        TextView label = controller().findViewById(R.id.text);
        waitFor(() -> label.isShown());
        List<CharSequence> labels = new ArrayList<>();
        // Samples the label once per simulated second: it must read 3, 2, 1, and recording must
        // not begin before the third second has passed.
        for (int second = 0; second < 3; second++) {
            labels.add(label.getText());
            assertFalse(isRecording());
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("[3, 2, 1]", labels.toString());
        assertTrue(isRecording());
        return controller();
    }

    @Test
    public void tapOnIdleControllerRecordsToStorageAfterConsentAndCountdown() throws Exception {
        View controller = startRecording();
        String output = ((ShadowMediaRecorder) Shadow.extract(recorder())).getOutputPath();
        // The output file goes into the storage folder from Preferences, under a digits-only name.
        assertTrue(output.matches(new Preferences(app).getSTORAGE() + "/\\d+\\.mp4"));
        assertTrue(new File(output).getParentFile().isDirectory());
        assertFalse(controller.findViewById(R.id.text).isShown());
        fetch.destroy();
        // Destroying FetchActivity must release its binding to the service.
        assertTrue("the consent screen's binding is undone", shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /** A recorder whose set-up fails, as an encoder that can't be configured does on a device. */
    @Implements(MediaRecorder.class)
    public static class RecorderThatFailsToPrepare extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            throw new IllegalStateException("encoder set-up failed");
        }
    }

    @Test
    @Config(shadows = RecorderThatFailsToPrepare.class)
    public void recorderSetUpFailureShowsErrorAndStopsService() throws Exception {
        grantConsent();
        // The failure surfaces as an error toast and a self-stop of the service.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(app.getString(R.string.media_recorder_error), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void deniedConsentLeavesControllerIdle() {
        fetch = tapController();
        Intent consent = shadowOf(fetch.get()).getNextStartedActivityForResult().intent;
        // A cancelled result must neither start the service nor leave the progress view showing.
        shadowOf(fetch.get()).receiveResult(consent, Activity.RESULT_CANCELED, null);
        fetch.destroy();
        assertNull("nothing starts or binds the service", shadowOf(app).getNextStartedService());
        assertFalse(controller().findViewById(R.id.progress).isShown());
        assertNull(recorder());
    }

    @Test
    public void pauseResumeAndStopFromController() throws Exception {
        View controller = startRecording();
        View eye = controller.findViewById(R.id.clEye), pause = controller.findViewById(R.id.clPause);
        View hint = controller.findViewById(R.id.tvStop);
        // A tap on the eye while recording pauses it and shows the pause panel and the stop hint.
        eye.performClick();
        assertTrue(pause.isShown());
        assertTrue(hint.isShown());
        // ivRecord resumes recording and hides the panel.
        controller.findViewById(R.id.ivRecord).performClick();
        assertFalse(pause.isShown());
        eye.performClick();
        assertTrue(pause.isShown());
        assertFalse("hints show on the first pause only", hint.isShown());

        String output = ((ShadowMediaRecorder) Shadow.extract(recorder())).getOutputPath();
        // Stopping clears the recorder, posts ACTION_UPDATE_LIST, and posts notification 111 whose
        // tap opens the saved file in ViewVideo.
        controller.findViewById(R.id.ivStop).performClick();
        assertNull(recorder());
        assertTrue(messages.contains(Message.ACTION_UPDATE_LIST));
        Notification saved = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(111);
        assertEquals(app.getString(R.string.text), saved.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(saved.contentIntent).getSavedIntent();
        assertEquals(ViewVideo.class.getName(), open.getComponent().getClassName());
        assertEquals(output, open.getStringExtra("file"));
    }

    @Test
    public void shakeModeHidesControllerAndShakePauses() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer must exist before the service starts, and so must the shake
        // preference.
        shadowOf(sensors).addSensor(accelerometer);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("shake", true).commit();
        View controller = startRecording();
        assertFalse(controller.isShown());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{30, 30, 30}).build());
        assertTrue(controller.isShown());
        assertTrue(controller.findViewById(R.id.clPause).isShown());
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Builds an event with down time 0, event time 10 and no meta state, at the given
        // coordinates.
        return MotionEvent.obtain(0, 10, action, x, y, 0);
    }

    @Test
    public void dragKeepsPositionAndDropOnRemoveTargetStopsService() {
        service = Robolectric.buildService(ScreenCaptureService.class).create();
        View overlay = controller().findViewById(R.id.vOverlay);
        // A press at (10,10) is moved in six steps to (70,130) and released; the drop point is
        // saved as {260, 320}.
        overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        for (int i = 1; i <= 6; i++) overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10 + 10 * i, 10 + 20 * i));
        overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 70, 130));
        assertArrayEquals(new int[]{260, 320}, new Preferences(app).geButtonCoordinates());
        service.destroy();

        // A new service reads the saved point back into the window's x and y.
        service = Robolectric.buildService(ScreenCaptureService.class).create();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) controller().getLayoutParams();
        assertEquals(260, params.x);
        assertEquals(320, params.y);
        overlay = controller().findViewById(R.id.vOverlay);
        overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // Pressing alone must not stop the service; only the drop does.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // A drop at (160,450) lands on the remove target, which stops the service and posts
        // ACTION_INIT_BUTTON.
        for (int i = 1; i <= 6; i++) overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 160, 450));
        overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 160, 450));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(messages.contains(Message.ACTION_INIT_BUTTON));
    }

    @Test
    public void serverDiedRebuildsWithLowerResolutionTenTimesThenStops() throws Exception {
        startRecording();
        for (int retry = 1; retry <= 10; retry++) {
            MediaRecorder failed = recorder();
            File partial = new File(((ShadowMediaRecorder) Shadow.extract(failed)).getOutputPath());
            // An output file is created so the test can check that the failure deletes the partial
            // recording.
            assertTrue(partial.createNewFile());
            ((ShadowMediaRecorder) Shadow.extract(failed)).getErrorListener().onError(failed, MediaRecorder.MEDIA_ERROR_SERVER_DIED, 0);
            assertFalse(partial.exists());
            // Each retry lowers video_res by 2 from 320: retry 1 saves "318" and retry 10 saves
            // "300".
            assertEquals(String.valueOf(320 - 2 * retry), PreferenceManager.getDefaultSharedPreferences(app).getString("video_res", null));
            // A new recorder must already be recording, and this wait doesn't move the clock, so a
            // retry can't rely on a countdown.
            waitFor(() -> recorder() != null && recorder() != failed && isRecording());
            assertTrue("retry " + retry + " records again without a countdown", isRecording());
        }
        MediaRecorder failed = recorder();
        ((ShadowMediaRecorder) Shadow.extract(failed)).getErrorListener().onError(failed, MediaRecorder.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(app.getString(R.string.media_recorder_error), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
