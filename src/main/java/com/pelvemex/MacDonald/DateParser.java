package com.pelvemex.MacDonald;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates found in feeds: RFC 822 as RSS writes them, with or without the day name and
 * the seconds, and a zone written as a name ("GMT") or an offset ("+0100").
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm z"
    };

    private DateParser() {
    }

    /**
     * Returns the date, or null when the text matches none of the patterns in full.
     */
    public static Date parse(String text) {
        if (text == null) return null;
        text = text.trim();
        for (String pattern : PATTERNS) {
            // SimpleDateFormat is not thread-safe, so each call makes its own.
            ParsePosition position = new ParsePosition(0);
            Date date = new SimpleDateFormat(pattern, Locale.US).parse(text, position);
            if (date != null && position.getIndex() == text.length()) return date;
        }
        return null;
    }
}
