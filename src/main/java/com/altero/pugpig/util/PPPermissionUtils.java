/*
 * Collects runtime-permission callbacks in a static map keyed by permission name, asks the system
 * for any of them not yet granted, and routes the answer back to each callback. Callers register
 * with addPermission first, then call checkingPermissions from an activity. That activity's
 * permission result must be forwarded to permissionResult, which acts only on this class's own
 * request code.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.HashSet;

public class PPPermissionUtils {
    /**
     * Request code that marks requests made by this class, so permissionResult can tell them apart
     * from other requests.
     */
    private static final int PP_PERMISSIONS_REQUEST = 10203;
    private static final HashMap<String, PermissionCallback> permissionRequests = new HashMap<>();

    public static class PermissionCallback {
        public void granted(String permission) {};
        public void denied(String permission) {};
    }

    /**
     * Below API 23 nothing is stored, so checkingPermissions then finds nothing to ask for and
     * returns false. Registering the same permission again replaces its earlier callback.
     */
    public static void addPermission(@NonNull String permission, PermissionCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            permissionRequests.put(permission, callback);
    }

    public static boolean checkingPermissions(Activity activity) {
        HashSet<String> permissionsToAsk = new HashSet<>();
        for (String permissionString: permissionRequests.keySet()) {
            if (ContextCompat.checkSelfPermission(activity, permissionString) != PackageManager.PERMISSION_GRANTED)
                permissionsToAsk.add(permissionString);
        }

        // True tells the caller that a system dialog is pending and the answer will arrive later.
        // False means every registered permission is already granted or none are registered.
        if (!permissionsToAsk.isEmpty()) {
            ActivityCompat.requestPermissions(activity, permissionsToAsk.toArray(new String[] {}), PP_PERMISSIONS_REQUEST);
            return true;
        }

        return false;
    }

    /**
     * Returns true only for this class's request code, so the caller can pass other codes on.
     * Permissions in the result that have no registered callback are skipped.
     */
    public static boolean permissionResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == PP_PERMISSIONS_REQUEST) {
            for (int i = 0; i < permissions.length; i++) {
                String permString = permissions[i];
                PermissionCallback callback = permissionRequests.get(permString);

                if (callback != null) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        callback.granted(permString);
                    else
                        callback.denied(permString);
                }
            }

            return true;
        }

        return false;
    }

}
