/*
 * Hides whatever ad space a screen passes in and loads nothing; the two-argument form forwards
 * with the CONTENT placement, and the placement makes no difference to the result.
 */
package com.ixlerel.dev5495.app665077;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** Stands in for an ad service's banner: there is no ad network here, so the ad space is hidden. */
public class AdBannerLoader {

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        // A null layout is allowed and is simply skipped.
        loadBanner(activity, adLayout, AdSettings.AdPlacement.CONTENT);
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout, AdSettings.AdPlacement placement) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }
}
