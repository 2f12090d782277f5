/*
 * Checks and requests Android runtime permissions for the app. requestPermission skips permissions
 * that are already granted, may first show a dialog listing rationales, then stores the caller's
 * callback in a static field and starts the system request. executeCallback must later be given
 * the request's results; it works out one overall granted flag and fires and clears the stored
 * callback. Location is treated specially: either fine or coarse access counts as granted, checked
 * against the current state rather than the per-permission results.
 */
package com.zalvadex.Goalify.system;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalvadex.Goalify.GoalifyApplication;
import com.zalvadex.Goalify.MainActivity;
import com.zalvadex.Goalify.R;
import com.zalvadex.Goalify.helpers.C;
import com.zalvadex.Goalify.helpers.GCallback;
import com.zalvadex.Goalify.helpers.H;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionManager {
    /**
     * Holds the callback of the one request in flight. A second request made before results arrive
     * replaces the first callback, which is then never called.
     */
    private static GCallback permissionCallback_;

    /**
     * isLocationGranted returns these levels, and executeCallback tests the result with "> 0", so
     * granted levels must stay positive and LOCATION_NONE must not.
     */
    public static final int LOCATION_NONE = -1;
    public static final int LOCATION_COARSE = 1;
    public static final int LOCATION_FINE = 2;

    /**
     * Returns true only if every named permission is granted. With no arguments the loop never
     * runs and the result is true; without an app context it is false.
     */
    public static boolean checkPermissions(String... permissions) {
        Context context = GoalifyApplication.getAppContext();
        if (context == null) {
            return false;
        }

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }


    /**
     * Returns true only when nothing needs requesting, and then the callback is not called. False
     * means there is no activity, or the answer will come later through the callback
     * (success/error) or through cancel() if the rationale dialog is dismissed.
     */
    public static boolean requestPermission(HashMap<String, String> permissionsWithRationale, GCallback callback) {
        Activity activity = MainActivity.getActivity();
        if (activity == null) {
            return false;
        }

        List<String> permissions = new ArrayList<>();
        List<String> reasons = new ArrayList<>();
        // The header and a blank line make two baseline entries, so the "> 2" check below means at
        // least one rationale was added.
        reasons.add(activity.getString(R.string.reason_dialog_header));
        reasons.add("");

        for (Map.Entry<String, String> permissionRationale : permissionsWithRationale.entrySet()) {
            if (ContextCompat.checkSelfPermission(activity, permissionRationale.getKey()) == PackageManager.PERMISSION_GRANTED) {
                continue;
            }

            permissions.add(permissionRationale.getKey());

            // The system asks for a rationale only for some denied permissions. A permission
            // without one is still requested but adds no text.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionRationale.getKey())) {
                // Permissions sharing the same rationale text show it only once.
                if (!reasons.contains(permissionRationale.getValue())) {
                    reasons.add(permissionRationale.getValue());
                }
            }
        }

        if (permissions.isEmpty()) {
            return true;
        }

        if (reasons.size() > 2) {
            new AlertDialog.Builder(activity, R.style.AppDialogStyle)
                .setTitle(activity.getString(R.string.reason_dialog_title))
                .setMessage(H.join(reasons,"\n"))
                .setPositiveButton(activity.getString(R.string.ok), (dialog, which) -> {
                    // The callback is stored only once the user accepts the dialog; on cancel
                    // nothing is stored.
                    permissionCallback_ = callback;
                    ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), C.PERMISSION_REQUEST);
                })
                .setNegativeButton(activity.getString(R.string.cancel), ((dialog, which) -> callback.cancel()))
                .show();
        } else {
            permissionCallback_ = callback;
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), C.PERMISSION_REQUEST);
        }

        return false;
    }

    public static int isLocationGranted(Context context) {
        if (context == null) {
            return LOCATION_NONE;
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return LOCATION_FINE;
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return LOCATION_COARSE;
        }

        return LOCATION_NONE;
    }

    public static void executeCallback(String[] permissions, int[] grantResults) {
        boolean isNeedLocation = false;
        // Empty results start as false, and "&=" can never turn that to true, so an empty result
        // array always reports error.
        boolean granted = grantResults.length > 0;
        for (int i = 0; i < permissions.length; i++) {
            // Per-entry results for location are ignored here and replaced by the check below.
            if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) || permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                isNeedLocation = true;
            } else {
                granted &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }

        // Either fine or coarse location is enough
        if (isNeedLocation) {
            granted &= isLocationGranted(GoalifyApplication.getAppContext()) > 0;
        }

        // Read and cleared before firing so the callback runs at most once. Results arriving with
        // nothing stored are dropped.
        GCallback callback = permissionCallback_;
        if (callback != null) {
            permissionCallback_ = null;
            if (granted) {
                callback.success();
            } else {
                callback.error();
            }
        }
    }
}
