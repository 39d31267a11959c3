/*
 * Checks and requests one runtime permission at a time; the answer comes to the activity's
 * permission-result callback with the request code given.
 */
package com.advasoft.photoeditor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionManager
{
    /**
     * Codes 1 and 2 are what that callback's request code is matched against.
     */
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST = 1;
    public static final int CAMERA_REQUEST = 2;

    public static boolean checkPermission(Context aContext, String aPermission) {
        return aContext.checkSelfPermission(aPermission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity aActivity, String aPermission, int aRequestCode) {
        aActivity.requestPermissions(new String[] { aPermission }, aRequestCode);
    }
}
