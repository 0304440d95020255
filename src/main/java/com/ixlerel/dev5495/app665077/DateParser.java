/*
 * Returns the first date that any pattern in FORMATS parses from the trimmed text, or null.
 */
package com.ixlerel.dev5495.app665077;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Parses the dates that feeds give (RFC 822, as RSS has them, or ISO 8601). */
public class DateParser {

    /**
     * Order matters because SimpleDateFormat.parse(String) accepts a matching prefix. Longer
     * patterns must come before shorter ones, so yyyy-MM-dd goes last; earlier, it would match a
     * full timestamp and drop the time.
     */
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd",
    };

    /** The date, or null when the text is no date in a known format. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String format : FORMATS) {
            try {
                // Locale.US lets English day and month names parse whatever the device locale is.
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
