package com.dorvetro.quick;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Capture relies on MediaProjection, which exists only from Lollipop on.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class FetchActivity extends Activity{
    BroadcastReceiver br;
    static final public String BROADCAST_ACTION = "com.dorvetro.quick";
    static final public String PARAM_STATUS = "status";
    static final public String PARAM_TIME = "time";
    static final public int STATUS_FINISH = 200;
    static final public String PARAM_RESULT = "result";
    static final public String PARAM_TASK = "task";

    private static final String TAG = "FetchActivity";

    private static final int REQUEST_CODE = 1000;

    private int DISPLAY_WIDTH;
    private int DISPLAY_HEIGHT;
    private MediaProjection mMediaProjection;
    private MediaRecorder mMediaRecorder;
    private VirtualDisplay mVirtualDisplay;
    private int videoQuality;
    private int frameRate;
    private int orientation;
    private String videoEncoder;
    final String LOG_TAG = "myLogs";

    public Boolean flag1;
    public Boolean flag2;
    public Boolean flag3;

    private WindowManager windowManager;

    private ImageView chatHead;

    private static final String TAG2 = FetchActivity.class.getSimpleName();

    private String file_path;
    private String curr_time;

    private Vibrator myVib;

    /**
     * Maps a Surface rotation constant (0 to 3) to the degrees passed as an orientation hint, e.g.
     * ROTATION_0 gives 90.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    private int count = 1;
    boolean bound = false;
    Intent intent;
    WindowManager.LayoutParams params;
    ServiceConnection sConn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate ");
        View decorView = getWindow().getDecorView();
        // Hide the navigation bar.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        decorView.setSystemUiVisibility(uiOptions);
        // Sticky immersive mode keeps the bars hidden; a swipe shows them briefly and they hide
        // again without further calls.
        getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        flag1 = false;
        flag2 = false;
        flag3 = false;
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        Display mDisplay = getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        // getRealSize includes the area under the system bars, so this is the full panel size
        // rather than the app window size.
        mDisplay.getRealSize(displaySize);
        ChatHeadService.DISPLAY_WIDTH = displaySize.x;
        ChatHeadService.DISPLAY_HEIGHT = displaySize.y;
       
        DisplayMetrics mMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        ChatHeadService.mScreenDensity = mMetrics.densityDpi;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        ChatHeadService.orientation = ORIENTATIONS.get(rotation + 90);


        // Service to handle the recording
        intent = new Intent("com.dorvetro.quick.ChatHeadService");
        // From Lollipop, binding a service needs an explicit intent; fixing the package makes this
        // action-only intent acceptable to bindService.
        intent.setPackage("com.dorvetro.quick");


        sConn = new ServiceConnection() {

            public void onServiceConnected(ComponentName name, IBinder binder) {
                Log.d(LOG_TAG, "FetchActivity onServiceConnected");
                bound = true;
            }

            public void onServiceDisconnected(ComponentName name) {
                Log.d(LOG_TAG, "FetchActivity onServiceDisconnected");
                bound = false;
            }
        };

        ChatHeadService.mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        
        // Show_Touches state
        boolean TouchesState = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("touch", false);
        if(TouchesState==true) {
            // The show_touches setting is written only below API 23; on newer releases the
            // preference has no effect here.
            if (Build.VERSION.SDK_INT < 23) {
                Settings.System.putInt(getContentResolver(), "show_touches", 1);
            }
        }
        // Runs last so the service statics above are already set before the permission prompt can
        // lead to binding.
        shareScreen();
    }

    private void shareScreen() {
        Log.d(LOG_TAG, "shareScreen");
        // On a fresh instance mMediaProjection is null, so this asks the user for capture
        // permission and the answer comes back through onActivityResult with REQUEST_CODE.
        if (mMediaProjection == null) {
            startActivityForResult(ChatHeadService.mProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
            return;
        }
        else {
            flag1 = true;
            return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(LOG_TAG, "onActivityResult");
        moveTaskToBack(true); //Для пропадания невидимой активити

        if (requestCode != REQUEST_CODE) {
            Log.e(TAG, "Unknown request code: " + requestCode);
        } else {
            if (resultCode != RESULT_OK) {
                Toast.makeText(
                        this, "Screen Cast Permission Denied", Toast.LENGTH_SHORT).show();
            }
            else {
                // The grant is handed over through ChatHeadService's static fields before binding,
                // so it is in place when BIND_AUTO_CREATE starts the service.
                ChatHeadService.resCode = resultCode;
                ChatHeadService.dataResult = data;
                ChatHeadService.mReturningWithResult = true;

                bindService(intent, sConn, BIND_AUTO_CREATE);
                // The activity finishes straight after binding; on denial it is only moved to the
                // back.
                finish();
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // unbindService is reached only when bindService reported success, because unbinding a
        // connection that is not bound throws IllegalArgumentException.
        if (getApplicationContext().bindService(new Intent(getApplicationContext(),ChatHeadService.class), sConn, BIND_AUTO_CREATE)) {
            getApplicationContext().unbindService(sConn);
        }
    }

    MediaProjection getMediaProjection() {
        return mMediaProjection;
    }

    MediaRecorder getMediaRecorder() {
        return mMediaRecorder;
    }

    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            // Cleared before stopScreenSharing so the getter returns null from then on.
            mMediaProjection = null;
            stopScreenSharing();
        }
    }

    //For async initialize media recorder
    private class AsyncInitRecorder extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pd;
        private Context myCtx;
        private Integer nPoints = 0;
        public AsyncInitRecorder(Context ctx) {
            myCtx = ctx;
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {


                    //Initialize media recorder

                    Log.d(LOG_TAG, "initRecorder");
                    SharedPreferences SP;
                    SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

                    // MediaRecorder needs its sources set before setOutputFormat, and the format
                    // before the file, size, encoders and frame rate; prepare must come last.
                    boolean recAudio = SP.getBoolean("record_audio", true);
                    if (recAudio == true)
                        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                    mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

                    File myDirectory = new File(Environment.getExternalStorageDirectory(), "Quick");

                    if (!myDirectory.exists()) {
                        myDirectory.mkdirs();
                    }
                    //Creating video file time stamp
                    curr_time = Long.toString(System.currentTimeMillis());
                    // The file name is the current time in milliseconds, e.g. Quick/<millis>.mp4,
                    // so each recording gets its own file.
                    file_path = Environment.getExternalStorageDirectory() + "/Quick/" + curr_time + ".mp4";
                    mMediaRecorder.setOutputFile(file_path);
                    File videoFile = new File(file_path);
                    MediaScannerConnection.scanFile(FetchActivity.this, new String[]{videoFile.getPath()}, new String[]{"mp4"}, null);

                    //Displey size x y
                    String VideoRes = SP.getString("video_res", "resValues");

                    // Landscape wider than 1920 is always capped at 1920x1080; otherwise the
                    // preference picks the size, and a value matching none of the cases leaves the
                    // dimensions as they were.
                    if (DISPLAY_WIDTH > DISPLAY_HEIGHT) {
                        if (DISPLAY_WIDTH > 1920) {
                            DISPLAY_WIDTH = 1920;
                            DISPLAY_HEIGHT = 1080;
                        } else {
                            if (VideoRes.equals("1920")) {
                                DISPLAY_WIDTH = 1920;
                                DISPLAY_HEIGHT = 1080;
                            }
                            if (VideoRes.equals("1280")) {
                                DISPLAY_WIDTH = 1280;
                                DISPLAY_HEIGHT = 720;
                            }
                            if (VideoRes.equals("854")) {
                                DISPLAY_WIDTH = 854;
                                DISPLAY_HEIGHT = 480;
                            }
                            if (VideoRes.equals("640")) {
                                DISPLAY_WIDTH = 640;
                                DISPLAY_HEIGHT = 360;
                            }
                            if (VideoRes.equals("426")) {
                                DISPLAY_WIDTH = 426;
                                DISPLAY_HEIGHT = 240;
                            }
                        }
                    } else {
                        // Portrait mirrors the landscape rules with width and height swapped,
                        // capping at 1080x1920.
                        if (DISPLAY_HEIGHT > 1920) {
                            DISPLAY_WIDTH = 1080;
                            DISPLAY_HEIGHT = 1920;
                        } else {
                            if (VideoRes.equals("1920")) {
                                DISPLAY_WIDTH = 1080;
                                DISPLAY_HEIGHT = 1920;
                            }
                            if (VideoRes.equals("1280")) {
                                DISPLAY_WIDTH = 720;
                                DISPLAY_HEIGHT = 1280;
                            }
                            if (VideoRes.equals("854")) {
                                DISPLAY_WIDTH = 480;
                                DISPLAY_HEIGHT = 854;
                            }
                            if (VideoRes.equals("640")) {
                                DISPLAY_WIDTH = 360;
                                DISPLAY_HEIGHT = 640;
                            }
                            if (VideoRes.equals("426")) {
                                DISPLAY_WIDTH = 240;
                                DISPLAY_HEIGHT = 426;
                            }
                        }
                    }
                    // setVideoSize must follow setOutputFormat and precede prepare.
                    mMediaRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);


                    //Encoder

                    String CodecLabel = SP.getString("video_encoder", "encoderValues");
                    // The default label encoderValues also selects H264; any other unmatched label
                    // sets no encoder.
                    if (CodecLabel.equals("H264"))
                        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                    if (CodecLabel.equals("encoderValues"))
                        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                    if (CodecLabel.equals("MPEG_4_SP"))
                        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
                    if (CodecLabel.equals("H263"))
                        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H263);
                    if (CodecLabel.equals("VP8"))
                        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.VP8);
                    //Frame rate

                    String FrameRate = SP.getString("frame_rate", "frameValues");


                    if (FrameRate == "frameValues") {
                        FrameRate = "30";
                        frameRate = Integer.parseInt(FrameRate);
                    } else {
                        frameRate = Integer.parseInt(FrameRate);
                    }
                    mMediaRecorder.setVideoFrameRate(frameRate);

                    // An audio encoder is set only when an audio source was set, keeping source
                    // and encoder in step.
                    if (recAudio == true)
                        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);


                    String VideoQuality = SP.getString("video_quality", "listValues");
                    if (VideoQuality == "listValues") {
                        VideoQuality = "10";
                        // The preference is in megabits per second: "10" gives 10 * 1000000 =
                        // 10000000 bits per second.
                        videoQuality = Integer.parseInt(VideoQuality) * 1000000;
                    } else {
                        videoQuality = Integer.parseInt(VideoQuality) * 1000000;

                    }
                    mMediaRecorder.setVideoEncodingBitRate(videoQuality);
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    int orientation = ORIENTATIONS.get(rotation + 90);
                    mMediaRecorder.setOrientationHint(orientation);


                    // prepare validates the whole configuration; an IOException here skips setting
                    // flag2.
                    mMediaRecorder.prepare();

                    // Only reached when every step above completed without an IOException.
                    flag2 = true;

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            onRecorderPrepared();
        }
    }

    private void onRecorderPrepared() {

    }

    void stopScreenSharing() {

        Log.d(LOG_TAG, "stopScreenSharing");

        // Clears the service's projection reference and marks a result pending before the activity
        // closes.
        ChatHeadService.mReturningWithResult = true;
        ChatHeadService.mMediaProjection = null;
        finish();

    }
    void stopScreenSharing_X() {

    }

}
