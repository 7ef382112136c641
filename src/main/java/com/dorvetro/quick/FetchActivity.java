package com.dorvetro.quick;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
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

import com.dorvetro.quick.app.utils.Constants;
import com.dorvetro.quick.service.ScreenCaptureService;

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

    private MediaProjection mMediaProjection;
    private MediaRecorder mMediaRecorder;
    private VirtualDisplay mVirtualDisplay;
    private String videoEncoder;
    final String LOG_TAG = "myLogs";

    public Boolean flag1;
    public Boolean flag2;
    public Boolean flag3;

    private WindowManager windowManager;

    private ImageView chatHead;

    private static final String TAG2 = FetchActivity.class.getSimpleName();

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
        ScreenCaptureService.DISPLAY_WIDTH = displaySize.x;
        ScreenCaptureService.DISPLAY_HEIGHT = displaySize.y;
       
        DisplayMetrics mMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        ScreenCaptureService.mScreenDensity = mMetrics.densityDpi;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        ScreenCaptureService.orientation = ORIENTATIONS.get(rotation + 90);


        // Service to handle the recording
        // From Lollipop, starting or binding a service needs an explicit intent.
        intent = new Intent(this, ScreenCaptureService.class).setAction(Constants.SERVICE.ACTION_START_CAPTURE);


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

        ScreenCaptureService.mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        
        // Show_Touches state
        boolean TouchesState = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("touch", false);
        if(TouchesState==true) {
            // The show_touches setting is written only below API 23; on newer releases the
            // preference has no effect here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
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
            startActivityForResult(ScreenCaptureService.mProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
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
                // The grant goes to the service as the code and data extras of ACTION_START_CAPTURE,
                // which onStartCommand reads; binding alone would not start the recording.
                ScreenCaptureService.resCode = resultCode;
                ScreenCaptureService.dataResult = data;
                ScreenCaptureService.mReturningWithResult = true;

                intent.putExtra(Constants.EXTRA.CODE, resultCode);
                intent.putExtra(Constants.EXTRA.DATA, data);
                startService(intent);
                bound = bindService(intent, sConn, BIND_AUTO_CREATE);
                // The activity finishes straight after binding; on denial it is only moved to the
                // back.
                finish();
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Only the binding made on a grant is undone; after a denial nothing was bound, and
        // unbinding a connection that is not bound throws IllegalArgumentException.
        if (bound) {
            unbindService(sConn);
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

    void stopScreenSharing() {

        Log.d(LOG_TAG, "stopScreenSharing");

        // Clears the service's projection reference and marks a result pending before the activity
        // closes.
        ScreenCaptureService.mReturningWithResult = true;
        ScreenCaptureService.mMediaProjection = null;
        finish();

    }
    void stopScreenSharing_X() {

    }

}
