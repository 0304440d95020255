/*
 * Uri helpers for deciding how a link is handled, such as by another app's scheme, by dialling or
 * in a web view, plus helpers for the text shown in messages.
 */
package com.ixlerel.dev5495.app665077;

import android.net.Uri;

public class UrlUtils {

    private static final int MAX_DISPLAY_LENGTH = 60;

    public static boolean isExternalAppUri(Uri uri) {
        // Exactly one custom scheme counts, and the comparison is case-sensitive.
        return "andromo".equals(uri.getScheme());
    }

    /** The uri as text for a message. */
    public static String describe(Uri uri) {
        return uri.toString();
    }

    /** A tel: uri for the number that the uri holds. */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.parse("tel:" + number);
    }

    public static boolean opensInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    /** Shortens long text for a message. */
    public static String trimForDisplay(String text) {
        // Text of up to 60 characters is returned unchanged; longer text keeps its first 57
        // characters plus three dots, so the result is never longer than 60.
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
    }

}
