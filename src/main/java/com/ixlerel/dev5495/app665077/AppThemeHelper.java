/*
 * Looks up an activity's theme and a drawer screen's label through the package manager, and each
 * lookup has a fallback for when no matching activity is declared.
 */
package com.ixlerel.dev5495.app665077;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class AppThemeHelper {

    /** The theme resource id the activity runs with. */
    public static int resolveTheme(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            // An activity the package manager cannot find falls back to the application's theme.
            return activity.getApplicationInfo().theme;
        }
    }

    /** The manifest label of screen {@code index} of activity_000_classes. */
    public static String getParentTitle(Context context, int index) {
        // The index is not range-checked, so an index past the array's end throws
        // ArrayIndexOutOfBoundsException instead of reaching the fallback below.
        String className = context.getPackageName() + "."
                + context.getResources().getStringArray(R.array.activity_000_classes)[index];
        try {
            PackageManager packageManager = context.getPackageManager();
            return packageManager.getActivityInfo(new ComponentName(context, className), 0)
                    .loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // When the screen is not declared, its full class name is shown as the title.
            return className;
        }
    }
}
