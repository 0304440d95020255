/*
 * Static checks, made through the application context, of whether a network is connected and
 * whether external storage is writable.
 */
package com.ixlerel.dev5495.app665077;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

public class ConnectivityChecker {

    /** True while the device has a connected network. */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) PodcastApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True while external storage can be written. */
    public static boolean isStorageAvailable() {
        // MEDIA_MOUNTED means read-write, so a read-only mount or any other state gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
