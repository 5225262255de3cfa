/*
 * Static helpers that turn sizes, durations and dates into display text, and that pad or shorten
 * strings to a fixed width. Sizes scale by 1024, durations are handed to Time, and dates use
 * SimpleDateFormat in the default time zone. The constructor is protected, so only subclasses can
 * create an instance.
 */
package com.renrilin.utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Text forms of sizes, durations and dates, and padding and trimming of strings.
 */
public class Formatter {

    public static final String DATE_FORMAT = "MM/dd/yy HH:mm:ss";

    private static final String[] SIZE_UNITS = { "KB", "MB", "GB", "TB", "PB" };

    protected Formatter() {
    }

    /**
     * Scales by powers of 1024, e.g. 1536 gives "1.5 KB" and 100 gives "100 bytes".
     */
    public static String getFileSizeString(long bytes) {
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        double size = bytes;
        int unit = -1;
        // Divides until the value is below 1024 or the last unit is reached. E.g. 1536: one
        // division gives 1.5 with unit 0, which prints "1.5 KB". Sizes past 1024 PB stay in PB.
        while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        // The pattern keeps one decimal and uses the default locale's decimal separator.
        return new DecimalFormat("0.0").format(size) + " " + SIZE_UNITS[unit];
    }

    /**
     * Memory in whole megabytes, e.g. "64MB".
     */
    public static String getMemorySizeString(long bytes) {
        // Integer division truncates, so 1.5 MB prints as "1MB".
        return (bytes / (1024 * 1024)) + "MB";
    }

    /**
     * E.g. 2,340 ms gives "2.3 sec" and 150,000 ms "2.5 min".
     */
    public static String getDurationString(long millis) {
        return Time.getLoggingElapsedTimeLongString(millis);
    }

    public static String getDateString(Date date) {
        // Builds a new SimpleDateFormat on each call, since one instance is not safe to share
        // between threads.
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    public static String getDateString(long timestamp, String format) {
        return new SimpleDateFormat(format).format(new Date(timestamp));
    }

    /**
     * Pads with spaces on the right to the given length; longer text is left as it is.
     */
    public static String padRight(String s, int length) {
        StringBuilder sb = new StringBuilder(String.valueOf(s));
        while (sb.length() < length) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Pads with spaces on the left to the given length; longer text is left as it is.
     */
    public static String padLeft(String s, int length) {
        return padString(s, length, " ");
    }

    /**
     * Puts the pad in front of the text until it has the given length, e.g. ("42", 5, "0") gives
     * "00042".
     */
    public static String padString(String s, int length, String pad) {
        StringBuilder sb = new StringBuilder(String.valueOf(s));
        while (sb.length() < length) {
            // A pad of more than one character can overshoot the length, e.g. ("7", 4, "ab") gives
            // "abab7".
            sb.insert(0, pad);
        }
        return sb.toString();
    }

    /**
     * Cuts the text to at most maxChars characters from its start, ending it with "..." when cut.
     */
    public static String rightTrim(String s, int maxChars) {
        if (s == null || s.length() <= maxChars) {
            return s;
        }
        // There is no room for the ellipsis, so the text is just cut.
        if (maxChars <= 3) {
            return s.substring(0, maxChars);
        }
        // E.g. ("abcdefgh", 6) keeps 3 characters and gives "abc...", exactly 6 long.
        return s.substring(0, maxChars - 3) + "...";
    }

    /**
     * Keeps the last maxChars characters of the text.
     */
    public static String leftTrim(String s, int maxChars) {
        if (s == null || s.length() <= maxChars) {
            return s;
        }
        // E.g. ("abcdef", 2) gives "ef".
        return s.substring(s.length() - maxChars);
    }
}
