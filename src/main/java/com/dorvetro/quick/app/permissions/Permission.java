/*
 * Runs a runtime-permission request for an activity. It first collects the permissions not yet
 * granted and answers at once through onGranted when none are missing. Otherwise it either asks
 * the system directly or first shows a rationale dialog. The system's answer arrives in the
 * activity's permission result under the given request code, not through the callback, so the
 * callback only reports the all-granted shortcut and a Cancel press. The stored context serves
 * both the grant checks and the dialog builder.
 */
package com.dorvetro.quick.app.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorvetro.quick.R;

import java.util.ArrayList;
import java.util.List;

public class Permission {
    Context context;
    public Permission(Context context) {
        this.context = context;
    }
    /**
     * onGranted fires only when every permission is already held; onCanceled fires only from the
     * dialog's Cancel button.
     */
    public interface PermissionCallback {
        void onGranted();
        void onCanceled();
    }

    public void requestPermissions(Activity activity, int REQUEST_CODE, String[] PERMISSIONS, String message, PermissionCallback callback) {
        // Null here means every requested permission is already granted.
        String[] nonGrantedPermissions = nonGrantedPermissions(PERMISSIONS);
        if (nonGrantedPermissions != null) {
            boolean noExplanationNeeded = true;
            // The rationale check runs over the full list, and one permission that needs a
            // rationale is enough to route through the dialog.
            for (String PERMISSION: PERMISSIONS) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSION)) {
                    noExplanationNeeded = false;
                    break;
                }
            }
            if (noExplanationNeeded) {
                // This path requests the full list, including permissions already granted, while
                // the dialog path requests only the missing ones.
                ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
            } else {
                showExplainPermissionDialog(activity, REQUEST_CODE, nonGrantedPermissions, message, callback);
            }
        } else {
            callback.onGranted();
        }
    }

    /**
     * Returns the missing permissions in input order, or null rather than an empty array; e.g.
     * with RECORD_AUDIO granted and WRITE_EXTERNAL_STORAGE not, the audio-and-storage set yields
     * just the storage permission.
     */
    private String[] nonGrantedPermissions(String[] PERMISSIONS) {
        List<String> list = new ArrayList<>();
        for (String PERMISSION : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                list.add(PERMISSION);
            }
        }
        if (list.size() > 0) {
            String[] permissions = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                permissions[i] = list.get(i);
            }
            return permissions;
        } else {
            return null;
        }
    }

    /**
     * Shows the rationale with OK and Cancel: OK re-issues the request for the given permissions,
     * and Cancel reports onCanceled. Dismissing it with back or an outside touch calls neither.
     */
    private void showExplainPermissionDialog(Activity activity, int REQUEST_CODE, String[] PERMISSIONS, String message, PermissionCallback callback) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The activity sees this result under the caller's REQUEST_CODE, as on the
                // direct path.
                ActivityCompat.requestPermissions(activity,
                        PERMISSIONS, REQUEST_CODE);
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onCanceled();
            }
        });
        dialog.create().show();
    }
}
