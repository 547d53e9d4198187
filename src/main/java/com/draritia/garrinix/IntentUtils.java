/*
 * Asks the PackageManager whether an intent has a handling activity and whether a package is
 * installed.
 */
package com.draritia.garrinix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class IntentUtils {
    private IntentUtils() {
    }

    /** True when some activity on the device can take the intent. */
    public static boolean canResolve(Context context, Intent intent) {
        // With flags 0 rather than MATCH_DEFAULT_ONLY, activities outside the default category
        // also count.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        // An unknown package name makes getPackageInfo throw NameNotFoundException, which becomes
        // false.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
