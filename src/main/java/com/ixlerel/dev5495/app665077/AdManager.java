/*
 * Runs the caller's launcher straight away with no ad in between; the restart hook does nothing.
 */
package com.ixlerel.dev5495.app665077;

import android.app.Activity;

/** Stands in for an ad service's interstitials: there is no ad network here, so none is shown. */
public class AdManager {

    /** Shows no ad and runs the launcher at once. */
    public static void showInterstitial(Activity activity, IntentLauncher launcher) {
        launcher.run();
    }

    public static void onActivityRestart() {
    }
}
