/*
 * Uri helpers. toIntentUri parses an intent: uri string into an Intent and returns that intent's
 * data uri.
 */
package com.ixlerel.dev5495.app665077;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

public class IntentUtils {

    /** Returns the uri it is given; the number stands for text that is not decoded here. */
    public static Uri tag(Uri uri, int code) {
        return uri;
    }

    /** The uri that an intent: uri carries. */
    public static Uri toIntentUri(Uri uri) throws URISyntaxException {
        // getData is null when the intent string carries no data, and malformed text throws
        // URISyntaxException.
        return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
    }
}
