/*
 * Static helpers that start other apps: a viewer for a url, an installed app named by a uri's
 * host, and an SMS compose intent.
 */
package com.ixlerel.dev5495.app665077;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ExternalLauncher {

    /** Opens the url in whatever app views it; throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Starts the installed app that an andromo://package uri names; false when there is none. */
    public static boolean launch(Activity activity, Uri uri) {
        String packageName = uri.getHost();
        if (packageName == null) {
            return false;
        }
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        // Null when the package is not installed or has no launcher activity.
        if (intent == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }

    /** The intent that writes a message to an sms or smsto uri. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }
}
