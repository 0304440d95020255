/*
 * Holds an activity and an intent and starts the intent from that activity on run(), so the start
 * can be handed on as a Runnable.
 */
package com.ixlerel.dev5495.app665077;

import android.app.Activity;
import android.content.Intent;

/** Starts its intent when run, once an ad service's interstitial is done. */
public class IntentLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public IntentLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
