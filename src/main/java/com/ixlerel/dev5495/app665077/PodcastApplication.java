/*
 * Stores the application object in a static field when the app starts, so getContext works from
 * code that has no Context; it returns null before onCreate runs.
 */
package com.ixlerel.dev5495.app665077;

import android.app.Application;
import android.content.Context;

/** Hands the app's context to the helpers that are called without one. */
public class PodcastApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    static Context getContext() {
        return context;
    }
}
