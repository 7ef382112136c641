/*
 * Runs a foreground service that keeps a draggable floating controller over other apps and records
 * the screen to a file through a MediaRecorder, which is fed by a MediaProjection virtual display.
 * Tapping the controller while idle launches FetchActivity. An ACTION_INTENT_CAPTURE start
 * measures the display and posts the consent intent on EventBus. A later ACTION_START_CAPTURE
 * carries the consent result: initMediaRecorder builds a recorder off the main thread,
 * assignMediaRecorder obtains the projection, startCountdown waits, and goMediaRecorder creates
 * the virtual display and starts recording. The integer controllerVisibility, passed to
 * ViewHelper, follows each stage. Stopping goes through stopScreenSharing, which posts a share
 * notification and then tears everything down through destroyMediaRecorder.
 */
package com.dorvetro.quick.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.dorvetro.quick.FetchActivity;
import com.dorvetro.quick.R;
import com.dorvetro.quick.app.utils.Constants;
import com.dorvetro.quick.app.utils.Message;
import com.dorvetro.quick.app.utils.Preferences;
import com.dorvetro.quick.app.utils.ShakeDetector;
import com.dorvetro.quick.presentation.view_video.ViewVideo;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.greenrobot.eventbus.EventBus;

public class ScreenCaptureService extends Service {
    private WindowManager windowManager;
    private View overlayView;
    private ConstraintLayout controllerView;
    private ConstraintLayout eyeView;
    private ImageView controllerImg;
    private RelativeLayout removeView;
    private ImageView removeImg;
    private ConstraintLayout pauseView;
    private ImageView recordView;
    private ImageView stopView;
    private ViewHelper viewHelper;
    /**
     * Set in startRecording from the "shake" preference; when true, recording uses controller
     * state 4 instead of 3.
     */
    private boolean invis = false;
    /**
     * State code handed to ViewHelper: 0 when idle and after a stop, 1 once capture is requested
     * or started, 2 when a recorder is built, 3 or 4 while recording, 5 while paused.
     */
    private int controllerVisibility = 0;
    private String file_path;
    private Preferences preference;
    private TextView controllerText;
    /**
     * Single instance passed to addView for both removeView and controllerView. Drag moves write
     * its x and y, and ACTION_UP saves them as the button coordinates.
     */
    WindowManager.LayoutParams params;
    /**
     * Counts ACTION_MOVE events since the last ACTION_DOWN; more than 5 counts as a drag and shows
     * the remove target.
     */
    private int longClickCounter;
    /**
     * Window size from getDefaultDisplay, refreshed in onConfigurationChanged; it anchors the
     * remove target at the bottom centre.
     */
    private Point szWindow = new Point();
    private ProgressBar controllerProgress;
    private Sensor mAccelerometer;
    private ShakeDetector mShakeDetector;
    private SensorManager mSensorManager;
    private Vibrator myVib;
    private TextView tvRecord;
    private TextView tvStop;
    private CountDownTimer countDownTimer;
    private Context context;

    /* media projection */
    public static MediaProjection mMediaProjection;
    private MediaProjectionCallback mMediaProjectionCallback;
    private MediaRecorder mMediaRecorder;
    public static MediaProjectionManager mProjectionManager;
    private VirtualDisplay mVirtualDisplay;
    /* media projection */

    final String LOG_TAG = "myLogs";
    /**
     * These statics are filled by captureIntent (size, density, orientation) and onStartCommand
     * (dataResult, resCode), and read later when the recorder and virtual display are built.
     */
    public static int DISPLAY_WIDTH;
    public static int DISPLAY_HEIGHT;
    public static int mScreenDensity;
    public static Intent dataResult;
    private int videoQuality;
    public static int orientation;
    public static int resCode;
    public static boolean mReturningWithResult;
    private int frameRate;
    private String videoDirectoryPath;
    /**
     * Reset to 0 on each ACTION_START_CAPTURE and raised after each media server failure; a
     * non-zero value skips the countdown on retries.
     */
    private int errorsCounter = 0;
    private boolean isPaused = false;
    /**
     * True only between a successful start() and a successful stop(); pause, resume, stop and the
     * eye tap all do nothing while it is false.
     */
    private boolean isMediaRecorderStarted = false;

    /**
     * Gets the system services, builds overlay params at the last saved button position, inflates
     * the remove and controller layouts, and sets the idle state. Only the remove target is
     * attached here; onCreate attaches the controller after its listeners are set.
     */
    private void initialize() {
        preference = new Preferences(this);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mShakeDetector = new ShakeDetector();
        myVib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        int windowType;
        // Windows drawn over other apps must use TYPE_APPLICATION_OVERLAY from API 26 on; older
        // releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // FLAG_NOT_FOCUSABLE keeps key input with the app underneath, while the window still
        // receives touches.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Index 0 is x and index 1 is y, as written by setButtonCoordinates in ACTION_UP.
        int buttonCoordinates[] = preference.geButtonCoordinates();
        params.x = buttonCoordinates[0];
        params.y = buttonCoordinates[1];
        @SuppressWarnings("deprecation")
        int width = windowManager.getDefaultDisplay().getWidth();
        @SuppressWarnings("deprecation")
        int height = windowManager.getDefaultDisplay().getHeight();
        szWindow.set(width, height);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        removeView = (RelativeLayout) inflater.inflate(R.layout.remove, null);
        controllerView = (ConstraintLayout) inflater.inflate(R.layout.controller, null);
        removeView.setVisibility(View.GONE);
        removeImg = removeView.findViewById(R.id.remove_img);
        controllerImg = controllerView.findViewById(R.id.image);
        eyeView = controllerView.findViewById(R.id.clEye);
        pauseView = controllerView.findViewById(R.id.clPause);
        recordView = controllerView.findViewById(R.id.ivRecord);
        stopView = controllerView.findViewById(R.id.ivStop);
        tvRecord = controllerView.findViewById(R.id.tvRecord);
        tvStop = controllerView.findViewById(R.id.tvStop);
        controllerProgress = controllerView.findViewById(R.id.progress);
        controllerText = controllerView.findViewById(R.id.text);
        overlayView = controllerView.findViewById(R.id.vOverlay);
        // Added hidden (GONE); a drag makes it visible.
        windowManager.addView(removeView, params);
        controllerVisibility = 0;
        setupControllerVisibility();
    }

    /**
     * Records the full physical display size (getRealSize includes system bars), the density and
     * the orientation for the recorder. It then asks for consent by posting the system capture
     * intent on EventBus as ACTION_SCREEN_CAPTURE, because the service itself does not start that
     * activity.
     */
    private void captureIntent() {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        final Point size = new Point();
        display.getRealSize(size);
        DISPLAY_WIDTH = size.x;
        DISPLAY_HEIGHT = size.y;
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        mScreenDensity = metrics.densityDpi;
        int rotation = display.getRotation();
        // The lookup key is the rotation constant plus 90; for example, ROTATION_0 (0) looks up
        // key 90, and ROTATION_270 (3) looks up key 93.
        orientation = Constants.ORIENTATIONS.get(rotation + 90);
        mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent captureIntent = mProjectionManager.createScreenCaptureIntent();
        EventBus.getDefault().post(new Message(Message.ACTION_SCREEN_CAPTURE, captureIntent));
    }

    /**
     * Creates the ViewHelper on first use from the views found in initialize, so it must not run
     * before initialize. Later calls only pass the current state code.
     */
    private void setupControllerVisibility() {
        if (viewHelper == null) {
            viewHelper = new ViewHelper(isAndroidN(), controllerView, controllerImg, controllerProgress, controllerText, recordView, stopView, pauseView, eyeView, overlayView);
        }
        viewHelper.setControllerVisibility(controllerVisibility);
    }

    private boolean isAndroidN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Handles three actions and ignores a null intent or action. ACTION_START_CAPTURE depends on
     * the display statics that an earlier ACTION_INTENT_CAPTURE filled in captureIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case Constants.SERVICE.ACTION_START_CAPTURE:
                        controllerVisibility = 1;
                        setupControllerVisibility();
                        // The consent result is stored statically; assignMediaRecorder reuses it
                        // on every retry without asking again. A missing code reads as 0.
                        dataResult = intent.getParcelableExtra(Constants.EXTRA.DATA);
                        resCode = intent.getIntExtra(Constants.EXTRA.CODE, 0);
                        errorsCounter = 0;
                        initMediaRecorder();
                        break;
                    case Constants.SERVICE.ACTION_STOP_SERVICE:
                        stopService();
                        break;
                    case Constants.SERVICE.ACTION_INTENT_CAPTURE:
                        controllerVisibility = 1;
                        setupControllerVisibility();
                        captureIntent();
                        break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * stopSelf leads to onDestroy, which posts ACTION_INIT_BUTTON again, so subscribers can
     * receive it twice.
     */
    private void stopService() {
        stopSelf();
        EventBus.getDefault().post(new Message(Message.ACTION_INIT_BUTTON));
    }

    /**
     * Builds the recorder on the io scheduler and handles the result on the main thread, where the
     * views and timers are touched. On success it moves the controller to state 2 and continues in
     * assignMediaRecorder.
     */
    private void initMediaRecorder() {
        videoDirectoryPath = preference.getSTORAGE();
        Observable<RecorderItem> mediaRecorder = new MediaRecorderObserver().init(this, videoDirectoryPath, DISPLAY_WIDTH, DISPLAY_HEIGHT, orientation);
        mediaRecorder.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<RecorderItem>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(RecorderItem recorderItem) {
                        controllerVisibility = 2;
                        setupControllerVisibility();
                        assignMediaRecorder(recorderItem);
                        onComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A recorder that can't be set up ends the attempt as the other set-up
                        // failures do, instead of leaving the controller waiting.
                        showToast(getString(R.string.media_recorder_error));
                        stopService();
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * The first attempt counts down 3 seconds on the controller text. A retry after a media server
     * error uses a zero-length timer, which goes to onFinish without any ticks.
     */
    private void startCountdown(RecorderItem recorderItem) {
        int millisInFuture, countDownInterval;
        if (errorsCounter == 0) {
            millisInFuture = 3000;
            countDownInterval = 1000;
        } else {
            millisInFuture = 0;
            countDownInterval = 0;
        }
        // Kept for addNotification, which opens this file from the share action.
        file_path = recorderItem.getFilePath();
        countDownTimer = new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onTick(long l) {
                // With a 3000 ms timer the ticks arrive at 3000 (or just under), 2000 and 1000 ms
                // left. Rounding up gives 3, 2, 1 whether or not a millisecond has passed.
                int seconds = (int) ((l + 999) / 1000);
                String text = String.valueOf(seconds);
                controllerText.setText(text);
            }

            @Override
            public void onFinish() {
                goMediaRecorder(recorderItem);
            }
        }.start();
    }

    private void showToast(String text){
        Toast.makeText(context,text,Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes the prepared recorder, installs the retry-on-failure listener, swaps in a fresh
     * projection from the stored consent and starts the countdown. A failure while getting the
     * projection ends the service with a toast.
     */
    private void assignMediaRecorder(RecorderItem recorderItem) {
        mMediaRecorder = recorderItem.getMediaRecorder();
        // Only MEDIA_ERROR_SERVER_DIED is handled. The partial file is deleted and the attempt is
        // rebuilt with video_res 2 pixels smaller. The check comes before the increment: errors
        // seen at counts 0 to 9 retry, and an error at count 10 (the eleventh) gives up, so there
        // are at most 10 retries.
        mMediaRecorder.setOnErrorListener((mr, what, extra) -> {
            if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
                destroyMediaRecorder();
                String path = recorderItem.getFilePath();
                try {
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(errorsCounter > 9 ) {
                    showToast(getString(R.string.media_recorder_error));
                    stopService();
                }else{
                    variateScreenDimensions();
                    initMediaRecorder();
                }
                errorsCounter++;
            }
        });

        // Both fields must be set for the old projection to be stopped and its callback
        // unregistered before the new one replaces it.
        if (mMediaProjection != null && mMediaProjectionCallback != null) {
            mMediaProjection.stop();
            mMediaProjection.unregisterCallback(mMediaProjectionCallback);
            mMediaProjection = null;
            mMediaProjectionCallback = null;
        }

        try {
            // The callback is only created here; goMediaRecorder registers it once the countdown
            // ends.
            mMediaProjectionCallback = new MediaProjectionCallback();
            mMediaProjection = mProjectionManager.getMediaProjection(resCode, dataResult);
            startCountdown(recorderItem);
        } catch (Exception e) {
            showToast(getString(R.string.media_recorder_error));
            stopService();
            e.printStackTrace();
        }

    }

    /**
     * Returns the shorter side of the real display; for 1080x2340 it returns 1080, in either
     * orientation.
     */
    private int getDefaultResolution() {
        int val;
        if (DISPLAY_WIDTH > DISPLAY_HEIGHT) {
            val = DISPLAY_HEIGHT;
        } else {
            val = DISPLAY_WIDTH;
        }
        return val;
    }

    /**
     * Shrinks the stored video_res by 2 before a retry. The placeholder "resValues" (unset) and
     * the value "1" both start from the shorter display side, so a 1080x2340 screen stores 1078,
     * then 1076 on the next retry. commit() writes the value synchronously, so it is stored before
     * initMediaRecorder runs.
     */
    private void variateScreenDimensions() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int height;
        String resQuality = prefs.getString("video_res", "resValues");
        if (resQuality.equals("resValues")) {
            height = getDefaultResolution();
        } else {
            height = Integer.parseInt(resQuality);
        }
        if (height == 1) {
            height = getDefaultResolution();
        }
        height = height - 2;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("video_res", String.valueOf(height));
        editor.commit();
    }

    /**
     * Picks the recording state: 4 in shake mode, otherwise 3.
     */
    private void prepareControllerVisibility() {
        if (invis) {
            controllerVisibility = 4;
        } else {
            controllerVisibility = 3;
        }
    }

    /**
     * Order matters: the callback is registered and the virtual display is pointed at the
     * recorder's surface before start(). Any exception tears down the recorder and projection,
     * stops the service and shows the error toast.
     */
    private void goMediaRecorder(RecorderItem recorderItem) {
        prepareControllerVisibility();
        try {
            setupControllerVisibility();
            mMediaProjection.registerCallback(mMediaProjectionCallback, null);
            mVirtualDisplay = createVirtualDisplay(recorderItem);
            mediaRecorderStart();
        } catch (Exception e) {
            destroyMediaRecorder();
            e.printStackTrace();
            stopService();
            showToast(getString(R.string.media_recorder_error));
        }
    }

    /**
     * The flag changes only after start() returns, so a throwing start leaves it false.
     */
    private void mediaRecorderStart() {
        if (mMediaRecorder != null) {
            mMediaRecorder.start();
            isMediaRecorderStarted = true;
        }
    }

    /**
     * If stop() throws, the flag stays true; destroyMediaRecorder catches that exception.
     */
    private void mediaRecorderStop() {
        if (mMediaRecorder != null) {
            mMediaRecorder.stop();
            isMediaRecorderStarted = false;
        }
    }

    /**
     * Sizes the display from the RecorderItem's screen size rather than the DISPLAY_* statics, so
     * retries with a smaller video_res can record at a smaller size. AUTO_MIRROR mirrors the
     * default display onto the recorder's input surface. getSurface throws on an unprepared
     * recorder, and goMediaRecorder catches that.
     */
    private VirtualDisplay createVirtualDisplay(RecorderItem recorderItem) {
        Log.d("myLogs", "VirtualDisplay");
        return mMediaProjection.createVirtualDisplay("Recording Display",
                recorderItem.getScreenSize()[0], recorderItem.getScreenSize()[1], mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaRecorder.getSurface(), null /*Callbacks*/, null /*Handler*/);
    }

    /**
     * Refreshes only szWindow, so the remove target stays placed correctly after rotation; the
     * DISPLAY_* statics used for recording are not updated here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (windowManager != null && szWindow != null) {
            int width = windowManager.getDefaultDisplay().getWidth();
            int height = windowManager.getDefaultDisplay().getHeight();
            szWindow.set(width, height);
            Log.d("display_size", String.valueOf(width) + " " + String.valueOf(height));
        }
    }

    /**
     * context is set first because showToast uses it. Foreground notification 777 is posted before
     * the overlay is built. The controller window is added last, after its click and touch
     * listeners.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        startForeground(777, new NotificationHelper()
                .notification(this));
        initialize();
        // The shake listener is set here, but it only receives sensor events after startRecording
        // registers it.
        mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake(int count) {
                pauseOrStop();
            }
        });
        eyeView.setOnClickListener(view -> {
            switchRecording();
        });
        recordView.setOnClickListener(view -> resumeRecording());
        stopView.setOnClickListener(view -> stopRecording());
        setTouchListener();
        windowManager.addView(controllerView, params);
    }

    /**
     * A tap while idle with no recorder starts the consent flow. In states 3, 4 or 5 a tap pauses
     * or stops the running recorder. In states 1 and 2 (still preparing) a tap does nothing.
     */
    private void switchRecording() {
        if (mMediaRecorder == null && controllerVisibility == 0) {
            startRecording();
        } else {
            boolean switchCondition = controllerVisibility == 3 || controllerVisibility == 4 || controllerVisibility == 5;
            if (switchCondition) {
                if (!isMediaRecorderStarted) return;
                pauseOrStop();
            }
        }
    }

    /**
     * MediaRecorder.pause exists from API 24 (N); older devices stop the recording instead.
     */
    private void pauseOrStop() {
        if (isAndroidN()) {
            pauseRecording();
        } else {
            stopRecording();
        }
    }

    /**
     * With the "shake" preference on, starts listening to the accelerometer at UI rate and marks
     * shake mode. It then opens FetchActivity in a new, cleared task.
     */
    private void startRecording() {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (mSharedPreferences.getBoolean("shake", false)) {
            mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
            invis = true;
        } else {
            invis = false;
        }
        Intent intent = new Intent(this, FetchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Pauses, shows the button labels only on the first pause ever (then records that a pause
     * happened) and switches to state 5. Any exception, or a pre-N device, falls back to stopping.
     */
    private void pauseRecording() {
        if (!isMediaRecorderStarted)
            return;
        try {
            if (mMediaRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mMediaRecorder.pause();
                showTutorial(!preference.isEverPaused());
                if (!preference.isEverPaused()) {
                    preference.setPaused(true);
                }
                isPaused = true;
                controllerVisibility = 5;
                setupControllerVisibility();
            } else {
                stopRecording();
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopRecording();
        }
    }

    /**
     * Shows or hides the text labels beside the record and stop buttons.
     */
    private void showTutorial(boolean show) {
        if (show) {
            tvRecord.setVisibility(View.VISIBLE);
            tvStop.setVisibility(View.VISIBLE);
        } else {
            tvRecord.setVisibility(View.GONE);
            tvStop.setVisibility(View.GONE);
        }
    }

    /**
     * Returns to state 3 or 4 after a successful resume. An exception from resume() is swallowed
     * and the controller stays in the paused state.
     */
    private void resumeRecording() {
        if (!isMediaRecorderStarted)
            return;
        if (mMediaRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                mMediaRecorder.resume();
                isMediaRecorderStarted = true;
                isPaused = false;
                prepareControllerVisibility();
                setupControllerVisibility();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Needs both a recorder and a projection. It vibrates, resets the controller to idle, stops
     * shake listening and tears down recording; the service and overlay keep running.
     */
    private void stopRecording() {
        if (!isMediaRecorderStarted)
            return;
        // The non-short-circuit & evaluates both null checks; the result is the same as with &&.
        boolean canStop = (mMediaRecorder != null) & (mMediaProjection != null);
        if (canStop) {
            myVib.vibrate(30);
            controllerVisibility = 0;
            setupControllerVisibility();
            mSensorManager.unregisterListener(mShakeDetector);
            stopScreenSharing();
        }
    }

    /**
     * Handles three gestures on the controller overlay: a short tap acts as a click, a drag moves
     * the window, and dropping it on the bottom remove target stops the service.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setTouchListener() {
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            long time_start = 0, time_end = 0;
            boolean inBounded = false;
            int remove_img_width = 0, remove_img_height = 0;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) controllerView.getLayoutParams();
                int x_cordinate = (int) event.getRawX();
                int y_cordinate = (int) event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Start positions come from the shared params; the remove image's layout
                        // size is saved so it can be restored after being enlarged.
                        viewHelper.setScaledUp();
                        longClickCounter = 0;
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        time_start = System.currentTimeMillis();
                        remove_img_width = removeImg.getLayoutParams().width;
                        remove_img_height = removeImg.getLayoutParams().height;
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Shrinks the controller back only in states 3 and 5; other states keep
                        // their size.
                        if (controllerVisibility == 3 || controllerVisibility == 5) {
                            viewHelper.setScaledDown();
                        }
                        longClickCounter = 0;
                        int coordinates[] = {params.x,params.y};
                        preference.setButtonCoordinates(coordinates);
                        // A tap means moving less than 5 dp for under 500 ms; it is forwarded as
                        // eyeView.performClick, which runs switchRecording.
                        long time = event.getEventTime() - event.getDownTime();
                        float maxTapDistance = ViewHelper.convertDpToPixel(5, context);
                        float distance = (float) Math.sqrt((event.getRawX() - initialTouchX)
                                * (event.getRawX() - initialTouchX)
                                + (event.getRawY() - initialTouchY)
                                * (event.getRawY() - initialTouchY));
                        Log.d("distance", String.valueOf(distance));
                        if (distance < maxTapDistance && time < 500) {
                            myVib.vibrate(30);
                            eyeView.performClick();
                        }
                        removeView.setVisibility(View.GONE);
                        removeImg.getLayoutParams().height = remove_img_height;
                        removeImg.getLayoutParams().width = remove_img_width;
                        // Releasing over the target stops the service; returning false reports the
                        // event as unhandled.
                        if (inBounded) {
                            stopService();
                            inBounded = false;
                            return false;
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        longClickCounter++;
                        // The first 5 moves are treated as jitter; after that the remove target is
                        // shown and hit-tested.
                        if (longClickCounter > 5) {
                            removeView.setVisibility(View.VISIBLE);
                            chatheadMoveLongClick();
                            // Hit zone is the bottom centre: x within 1.5 remove-image widths of
                            // the middle and y no higher than 1.5 image heights from the bottom.
                            // For 1080x2340 and a 100x100 image: x from 390 to 690, y from 2190.
                            int xMin = (szWindow.x / 2) - (int) (remove_img_width * 1.5);
                            int xMax = (szWindow.x / 2) + (int) (remove_img_width * 1.5);
                            int yMin = szWindow.y - (int) (remove_img_height * 1.5);
                            // Target position once enlarged: with 1080x2340, a 100 px image (150
                            // enlarged) and a 69 px status bar estimate, ax = (1080 - 150) / 2 =
                            // 465 and ay = 2340 - (150 + 69) = 2121.
                            int ax = (int) (((szWindow.x - remove_img_height * 1.5) / 2));
                            int ay = (int) (szWindow.y - (remove_img_width * 1.5 + getStatusBarHeight()));
                            if (x_cordinate >= xMin && x_cordinate <= xMax && y_cordinate >= yMin) {
                                inBounded = true;
                                // Enlarges and vibrates only on entering the zone, because later
                                // moves find the height already changed.
                                if (removeImg.getLayoutParams().height == remove_img_height) {
                                    removeImg.getLayoutParams().height = (int) (remove_img_height * 1.5);
                                    removeImg.getLayoutParams().width = (int) (remove_img_width * 1.5);
                                    WindowManager.LayoutParams param_remove = (WindowManager.LayoutParams) removeView.getLayoutParams();
                                    param_remove.x = ax;
                                    param_remove.y = ay;
                                    windowManager.updateViewLayout(removeView, param_remove);
                                    vibrate();
                                }
                                // Snaps the controller to the centre of the target. params is left
                                // at the last free position, so after a drag out of the zone the
                                // controller follows the finger again from there.
                                layoutParams.x = ax + (Math.abs(removeView.getWidth() - controllerView.getWidth())) / 2;
                                layoutParams.y = ay + (Math.abs(removeView.getHeight() - controllerView.getHeight())) / 2;
                                windowManager.updateViewLayout(controllerView, layoutParams);
                                return false;
                            } else {
                                inBounded = false;
                            }
                            // Outside the zone, the target goes back to its normal size and
                            // bottom-centre position.
                            removeImg.getLayoutParams().height = remove_img_height;
                            removeImg.getLayoutParams().width = remove_img_width;
                            WindowManager.LayoutParams param_remove = (WindowManager.LayoutParams) removeView.getLayoutParams();
                            int x_cord = (szWindow.x - removeView.getWidth()) / 2;
                            int y_cord = szWindow.y - (removeView.getHeight() + getStatusBarHeight());
                            param_remove.x = x_cord;
                            param_remove.y = y_cord;
                            windowManager.updateViewLayout(removeView, param_remove);
                        }
                        // Moves the controller by the finger's total offset from the ACTION_DOWN
                        // point.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(controllerView, params);
                        return true;
                }
                return false;
            }
        });
    }

    private void vibrate() {
        myVib.vibrate(30);
    }

    /**
     * Returns a new plain Binder with no methods, so bound clients get nothing to call.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Places the remove target centred horizontally, one status-bar height above the bottom; for a
     * 1080 px wide window and a 200 px target, x = 440. updateViewLayout throws
     * IllegalArgumentException if the view is not attached, and that is caught here.
     */
    private void chatheadMoveLongClick() {
        WindowManager.LayoutParams param_remove = (WindowManager.LayoutParams) removeView.getLayoutParams();
        int x_cord = (szWindow.x - removeView.getWidth()) / 2;
        int y_cord = szWindow.y - (removeView.getHeight() + getStatusBarHeight());
        param_remove.x = x_cord;
        param_remove.y = y_cord;
        try {
            windowManager.updateViewLayout(removeView, param_remove);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Estimates the status bar as 25 dp, rounded up to whole pixels: density 3.0 gives 75, and
     * 2.75 gives ceil(68.75) = 69.
     */
    private int getStatusBarHeight() {
        return (int) Math.ceil(25 * getApplicationContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Writes data to a private file in app storage, replacing any earlier content; an IOException
     * is only logged.
     */
    private void writeToFile(String data, String FILENAME) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(FILENAME, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Joins all lines without their line breaks, so "a\nb" reads back as "ab". Returns an empty
     * string when the file is missing or unreadable.
     */
    private String readFromFile(String FILENAME) {
        String ret = "";
        try {
            InputStream inputStream = openFileInput(FILENAME);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return ret;
    }

    /**
     * Removes both overlay windows, then tears down any recording; a recorder that was still
     * present produces a share notification first.
     */
    @Override
    public void onDestroy() {
        if (controllerView != null) windowManager.removeView(controllerView);
        if (removeView != null) windowManager.removeView(removeView);
        stopScreenSharing();
        EventBus.getDefault().post(new Message(Message.ACTION_INIT_BUTTON));
        super.onDestroy();
    }

    /**
     * Releases the countdown, virtual display, projection and recorder in that order, then nulls
     * every field. A second call therefore finds only nulls and does nothing.
     */
    private void destroyMediaRecorder() {
        if (countDownTimer != null) countDownTimer.cancel();
        if (mVirtualDisplay != null) mVirtualDisplay.release();
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection.unregisterCallback(mMediaProjectionCallback);
        }
        try {
            // The error listener is cleared before stop() so an error raised during teardown
            // cannot re-enter the retry path. When no recorder exists, the resulting
            // NullPointerException lands in the catch, and the fields below are still cleared.
            // stop() throws on a recorder that never started; reset and release still follow.
            mMediaRecorder.setOnErrorListener(null);
            try {
                mediaRecorderStop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mMediaRecorder.reset();
            mMediaRecorder.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        countDownTimer = null;
        mVirtualDisplay = null;
        mMediaProjection = null;
        mMediaRecorder = null;
        mMediaProjectionCallback = null;
    }

    /**
     * Checks for a recorder before destroyMediaRecorder clears it, so only a recording that was
     * set up triggers the notification. Below API 23, with the "touch" preference on, it also
     * writes 0 to the system show_touches setting.
     */
    public void stopScreenSharing() {
        if (mMediaRecorder != null) {
            addNotification();
        }
        destroyMediaRecorder();
        mSensorManager.unregisterListener(mShakeDetector);
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        final boolean mSetting_touch = mSharedPreferences.getBoolean("touch", false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && mSetting_touch) {
            Settings.System.putInt(getContentResolver(), "show_touches", 0);
        }
    }

    /**
     * onStop has no body, so a projection stopped by the system triggers no cleanup here.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
        }
    }

    /**
     * Always posts ACTION_UPDATE_LIST. When a file path is known, it also posts notification 111,
     * which opens ViewVideo for that file, with ViewVideo's declared parents as the back stack.
     */
    private void addNotification() {
        EventBus.getDefault().post(new Message(Message.ACTION_UPDATE_LIST));
        Context context = getApplicationContext();
        if (file_path != null) {
            Intent intent = new Intent(context, ViewVideo.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.putExtra("file", file_path);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(ViewVideo.class);
            stackBuilder.addNextIntent(intent);
            // Request code 0 is reused and FLAG_UPDATE_CURRENT replaces the extras, so the pending
            // intent carries the newest file path.
            PendingIntent pendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            int NOTIFICATION_ID = 111;
            String CHANNEL_ID = "Quick notification chanel";
            String CHANNEL_NAME = "Monitoring";
            String CHANNEL_DESCRIPTION = "Channel description";
            NotificationCompat.Builder mBuilder = null;
            // Channels exist from API 26; creating one that already exists with the same ID does
            // not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;  //Set the importance level
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                notificationChannel.setDescription(CHANNEL_DESCRIPTION);
                mNotifyMgr.createNotificationChannel(notificationChannel);
            }

            mBuilder = new NotificationCompat.Builder(this.getApplicationContext(), CHANNEL_ID);
            // ~0 sets every bit, turning on all default sound, vibration and light behaviours.
            mBuilder.setDefaults(~0);
            mBuilder.addAction(R.drawable.ic_share_black_24dp, getResources().getString(R.string.share), pendingIntent);
            mBuilder.setAutoCancel(true);
            mBuilder.setContentTitle(getString(R.string.title));
            mBuilder.setContentText(getString(R.string.text));
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
            mBuilder.setContentIntent(pendingIntent);
            // Converts the colour resource to hex and parses it back; for example, 0xFF336699
            // becomes "#ff336699" and parses to the same int.
            mBuilder.setColor(Color.parseColor("#" + Integer.toHexString(getResources().getColor(R.color.primary_1))));
            mBuilder.setSmallIcon(R.drawable.ic_remove_red_eye_white_24dp);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.eye_yellow));
            Notification notification = mBuilder.build();
            // The fixed ID 111 makes each new notification replace the previous one.
            mNotifyMgr.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Cancels every notification this app has posted through the NotificationManager.
     */
    private void cancelNotification() {
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.cancelAll();
    }
}
