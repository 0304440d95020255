/*
 * Turns durations and byte counts into display text. It gives clock-style times, file sizes
 * formatted for the context inside caller-supplied format strings, and KiB counts for progress
 * bars.
 */
package com.ixlerel.dev5495.app665077;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public class TimeFormatter {

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatMillis(int millis) {
        // Integer division drops the part below a second, so 61999 ms becomes 61 s, shown as 1:01.
        return formatSeconds(millis / 1000);
    }

    /**
     * Hours are never wrapped into days: 3725 gives 1:02:05 and 90061 gives 25:01:01. Locale.US
     * keeps the digits ASCII.
     */
    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** The format with the byte count as a file size in its one placeholder. */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** The format with the progress and the total as file sizes in its two placeholders. */
    public static String formatProgress(Context context, long progress, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, progress), Formatter.formatFileSize(context, total));
    }

    /** Bytes in the units of a progress bar (KiB), which fit an int. */
    public static int toProgressUnits(long bytes) {
        // Truncates, so anything under 1024 bytes is 0; an int counts up to about 2 TiB in these
        // units.
        return (int) (bytes / 1024);
    }
}
