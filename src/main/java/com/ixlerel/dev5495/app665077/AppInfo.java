/*
 * Reads two app-wide values: the theme's primary colour, or -1 when the theme does not resolve it,
 * and the application's label.
 */
package com.ixlerel.dev5495.app665077;

import android.content.Context;

public class AppInfo {

    /** The theme's primary colour. */
    public static int getColor(Context context) {
        int resId = ThemeUtils.resolveAttribute(context, android.support.v7.appcompat.R.attr.colorPrimary);
        return resId != 0 ? context.getResources().getColor(resId) : -1;
    }

    /** The app's label. */
    public static String getName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
