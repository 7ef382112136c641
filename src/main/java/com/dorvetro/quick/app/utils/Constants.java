/*
 * Shared keys, service action names, request codes and permission sets used across the app, plus a
 * table keyed by display rotation.
 */
package com.dorvetro.quick.app.utils;

import android.Manifest;
import android.util.SparseIntArray;
import android.view.Surface;

public class Constants {
    /**
     * Keys for intent extras.
     */
    public interface EXTRA {
        String DATA = "data";
        String CODE = "code";
    }
    /**
     * Action strings and a tag for the foreground service; actions compare by string value, so
     * each must differ.
     */
    public interface SERVICE {
        String ACTION_START_CAPTURE = "ACTION_START_CAPTURE";
        String ACTION_INTENT_CAPTURE = "ACTION_INTENT_CAPTURE";
        String ACTION_PAUSE_RESUME_SERVICE = "ACTION_PAUSE_RESUME_SERVICE";
        String ACTION_STOP_SERVICE = "ACTION_STOP_SERVICE";
        String TAG_FOREGROUND_SERVICE = "FOREGROUND_SERVICE";
    }
    /**
     * Request codes must stay distinct so results can be told apart.
     */
    public static final int MY_PERMISSIONS_REQUEST = 100;
    public static final int REQUEST_OVERLAY_PERMISSION = 111;
    public static final int STORAGE_PERMISSIONS_REQUEST = 101;
    /**
     * Folder name that Preferences appends to the external storage root for the default save path.
     */
    public static final String DEFAULT_DIRECTORY = "Quick";
    public static final String APPNEXT = "YOUR_APPNEXT_PLACEMENT_ID";

    /**
     * Both permissions go out in one request for callers that record audio and save files.
     */
    public final static String[] PERMISSIONS_AUDIO_STORAGE = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    public final static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Lookup from a Surface rotation constant to a degree value, e.g. ROTATION_90 gives 0 and
     * ROTATION_180 gives 270; any other key gives SparseIntArray's default of 0.
     */
    public static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }
}
