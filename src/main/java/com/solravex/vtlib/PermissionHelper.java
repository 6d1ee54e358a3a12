/*
 * Runtime permission helper: on API 22 and below, where permissions are granted at install,
 * requests are skipped and hasPermission returns true; on newer versions both defer to the
 * activity, whose onRequestPermissionsResult receives the request code.
 */
package com.solravex.vtlib;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionHelper {

    Activity activity;

    public PermissionHelper(Activity _activity) {

        activity = _activity;
    }

    public void requestPermissions(String[] permissions, int code) {

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) return;

        activity.requestPermissions(permissions, code);
    }

    public boolean hasPermission(String permission) {

        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;

    }


}
