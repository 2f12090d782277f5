/*
 * Wraps runtime permission requests. requestPermission asks only for permissions not yet granted
 * and stores the GCallback under a random request code. executeCallback, which must receive the
 * activity's permission result, fires success or error once and then forgets the callback.
 */
package com.zalvadex.Goalify;

import android.app.Activity;
import android.content.pm.PackageManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.util.SparseArray;

import java.util.ArrayList;

public class PermissionManager {

    private static SparseArray<GCallback> permissionCallbacks_ = new SparseArray<GCallback>();

    public static boolean requestPermission(String[] permlist, GCallback cb) {

        // Without a current activity nothing is requested, the callback is not stored and false is
        // returned.
        Activity activity = MainActivity.getActivity();
        if (activity == null)
            return false;

        ArrayList<String> perms = new ArrayList<>();

        // Add all permissions to be requested
        for (String permission : permlist) {
            // Do we have these permissions yet?
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                perms.add(permission);
            }
        }

        // If nothing to request
        if (perms.size() == 0) {
            // On true the caller runs its own success path; the callback is not invoked here.
            return true;
        } else {
            // The request code ranges from 110000 to 119998 and is redrawn while still pending.
            int n = (int) (110000 + (Math.random() * 9999));
            while (permissionCallbacks_.indexOfKey(n) >= 0) {
                n = (int) (110000 + (Math.random() * 9999));
            }
            permissionCallbacks_.put(n, cb);
            ActivityCompat.requestPermissions(activity, perms.toArray(new String[perms.size()]), n);
            return false;
        }
    }

    public static void executeCallback(int requestCode, int[] status)
    {
        //Same operation for both
        boolean hasgranted = (status.length > 0);
        for (int i=0; i<status.length; i++) {
            if (status[i] != PackageManager.PERMISSION_GRANTED)
                hasgranted = false;
        }

        // grant results, if the permissions are all ok move on
        GCallback cb = permissionCallbacks_.get(requestCode);
        // Codes not issued here are ignored.
        if (cb != null) {
            permissionCallbacks_.remove(requestCode);
            if (hasgranted)
                cb.success();
            else
                cb.error();
        }
    }

}
