/*
 * One static check that tells whether the app may post notifications on the running API level.
 */
package com.wellevio.shop;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Runtime permissions the app checks before it relies on them.
 */
public final class Permissions {

    private Permissions() {}

    /** True when the app may post notifications: POST_NOTIFICATIONS is granted from API 33 on. */
    public static boolean notifications(Context context) {
        // Below API 33 there is nothing to grant at runtime, so the check short-circuits to true
        // without asking the package manager.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }
}
