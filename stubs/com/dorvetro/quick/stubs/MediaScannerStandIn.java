package com.dorvetro.quick.stubs;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's media scanner, which Robolectric records but never answers: each
 * scanned path gets a row id in the video collection, the same one on a second scan, and the
 * caller's listener hears the content Uri. Use it with @Config(shadows = MediaScannerStandIn.class).
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn {
    private static final Map<String, Long> rows = new HashMap<>();

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            Long row = rows.get(path);
            if (row == null) {
                row = (long) rows.size() + 1;
                rows.put(path, row);
            }
            Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
            if (callback != null) callback.onScanCompleted(path, uri);
        }
    }
}
