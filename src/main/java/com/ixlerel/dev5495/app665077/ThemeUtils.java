/*
 * Theme helpers: looking up the resource that an attribute names, building a theme layered on a
 * context's own theme, and reading a title colour from a theme.
 */
package com.ixlerel.dev5495.app665077;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

public class ThemeUtils {

    /** The resource id that the attribute names in the context's theme, or 0. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // resourceId is 0 when the attribute resolves to a plain value instead of a resource.
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Copies the context's theme into a new theme and applies the style on top with force set to
     * true, so the style's values replace the copied ones; 0 returns an unchanged copy.
     */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        if (themeResId != 0) {
            theme.applyStyle(themeResId, true);
        }
        return theme;
    }

    /** The theme's primary text colour, which toolbar titles use. */
    public static int getTitleColor(Resources.Theme theme) {
        TypedArray array = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // White is the fallback when the attribute is missing; recycle returns the array to the
        // framework's pool, so it must come after getColor.
        int color = array.getColor(0, 0xFFFFFFFF);
        array.recycle();
        return color;
    }
}
