/*
 * Checks runtime permissions through ActivityCompat, returning either a boolean or a
 * GRANTED/DENIED status and logging the outcome for diagnostics.
 */
package com.selsavan.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.selsavan.libcommon.log.Logger;

public class PermissionUtils {
    // Constants and Enums
    private static final String TAG = "PermissionUtils";

    public enum PermissionStatus {
        GRANTED,
        DENIED
    }

    public static boolean isPermissionGranted(Context context, String permissionName) {
        // Defaults to true because devices below Android 6.0 (M) grant permissions at install
        // time, so no check is made there.
        boolean permissionGranted = true;

        int deviceVersion = Build.VERSION.SDK_INT;
        if (deviceVersion >= Build.VERSION_CODES.M) {
            int result = ActivityCompat.checkSelfPermission(context, permissionName);

            if (result != PackageManager.PERMISSION_GRANTED) {
                // Only denials are logged, which keeps granted checks quiet.
                Logger.i(TAG, "isPermissionGranted(" + permissionName + ")=" + PermissionToString(result));
            }

            permissionGranted = (result == PackageManager.PERMISSION_GRANTED);
        }
        return permissionGranted;
    }

    /**
     * Unlike isPermissionGranted, this checks on every API level and logs every result, granted or
     * not.
     */
    public static PermissionStatus getPermissionStatus(Activity activity, String permissionName) {
        PermissionStatus status = PermissionStatus.GRANTED;
        if (ActivityCompat.checkSelfPermission(activity, permissionName) != PackageManager.PERMISSION_GRANTED) {
            status = PermissionStatus.DENIED;
        }

        Logger.i(TAG, "getPermissionStatus(" + permissionName + ")=" + status.toString());
        return status;
    }


    /**
     * Any result other than granted, such as PERMISSION_DENIED, maps to the denied label.
     */
    private static String PermissionToString(int result) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            return "PERMISSION_GRANTED";
        }
        return "PERMISSION_DENIED";
    }
}
