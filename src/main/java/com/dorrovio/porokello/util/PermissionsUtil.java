/*
 * Checks and requests the runtime permissions listed in the app's own manifest. askPermissions
 * reads the requested permission names from the package info and tests them with checkPermissions.
 * If any is missing, it asks for all of them in one request under code PERMISSION_ALL, and the
 * result arrives later in the activity's permission callback.
 */
package com.dorrovio.porokello.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionsUtil {
    public static final int PERMISSION_ALL = 1;

    public static boolean doesAppNeedPermissions() {
        // SDK 22 is LOLLIPOP_MR1, so this is true from API 23 (M), where runtime permissions
        // begin.
        return Build.VERSION.SDK_INT > 22;
    }

    public static String[] getPermissions( Context context ) throws PackageManager.NameNotFoundException {
        final PackageManager pm = context.getPackageManager();
        // requestedPermissions is null when the manifest declares none, and checkPermissions then
        // returns true.
        final PackageInfo pi = pm.getPackageInfo( context.getPackageName(), PackageManager.GET_PERMISSIONS);
        // [ "android.permission.FOREGROUND_SERVICE", ... ]
        return pi.requestedPermissions;
    }

    public static boolean askPermissions( Activity activity ) {
        // Stays true when everything is granted or when reading the package info throws. False
        // means only that a request was just started, not that the user refused.
        boolean success = true;

        try {
            String[] permissions = getPermissions( activity );
            if ( !checkPermissions( activity, permissions ) ) {
                success = false;
                ActivityCompat.requestPermissions( activity, permissions, PERMISSION_ALL );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return success;
    }

    public static boolean checkPermissions( Context context, String... permissions )
    {
        // Below API 23, with a null context or with a null list, there is nothing to check, so the
        // result is true.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null ) {
            for ( String permission : permissions ) {
                // A missing FOREGROUND_SERVICE grant never counts as missing.
                if ( ContextCompat.checkSelfPermission( context, permission ) != PackageManager.PERMISSION_GRANTED &&
                        !permission.equals(Manifest.permission.FOREGROUND_SERVICE) ) {
                    return false;
                }
            }
        }
        return true;
    }


}
