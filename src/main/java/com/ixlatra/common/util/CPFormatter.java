/*
 * Turns sizes, rates, percentages, counts, durations, dates, version numbers, paths and
 * registration keys into display strings, and converts between minutes, days and milliseconds.
 * Number and percent patterns are held in per-thread DecimalFormat instances, so threads never
 * share one. The two shared DateFormat instances are used only while holding their own lock.
 * Negative or out-of-range input to the bit-size, percent and negativeSafe helpers yields the NA
 * marker rather than a number.
 */
package com.ixlatra.common.util;

import com.ixlatra.common.CPVersion;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;

public class CPFormatter {

    // Both decimal and number formats may need to be used multiple times
    // Use thread locals because it is not guaranteed that they are thread safe.
    private static ThreadLocal<DecimalFormat> NUMBER_FORMAT = new ThreadLocal<DecimalFormat>() {
        @Override
        protected DecimalFormat initialValue() {
            return new DecimalFormat("#,##0");
        }
    };

    private static ThreadLocal<DecimalFormat> DECIMAL_FORMAT = new ThreadLocal<DecimalFormat>() {
        @Override
        protected DecimalFormat initialValue() {
            return new DecimalFormat("0.0");
        }
    };

    private static ThreadLocal<DecimalFormat> PERCENT_LONG_FORMAT = new ThreadLocal<DecimalFormat>() {
        @Override
        protected DecimalFormat initialValue() {
            return new DecimalFormat("0.00%");
        }
    };

    private static ThreadLocal<DecimalFormat> PERCENT_SHORT_FORMAT = new ThreadLocal<DecimalFormat>() {
        @Override
        protected DecimalFormat initialValue() {
            return new DecimalFormat("0%");
        }
    };

    /**
     * DateFormat is not thread-safe and this instance is shared, so formatDateTime holds its lock
     * while formatting.
     */
    private static DateFormat DATE_TIME_FORMAT_SHORT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    /**
     * Shared like DATE_TIME_FORMAT_SHORT; formatDate and parseDate both synchronize on it.
     */
    private static DateFormat DATE_FORMAT_SHORT = DateFormat.getDateInstance(DateFormat.SHORT);

    /**
     * Pattern passed to CPVersion when a numeric version is turned into text.
     */
    private static String VERSION_FORMAT = "M.d.yyyy";

    /**
     * Returned in place of a number for negative or out-of-range input.
     */
    public static String NA = "NA";

    /**
     * Label table handed to Time.getElapsedTimeString by getDurationString; each key maps to the
     * short text shown for it.
     */
    public static final Properties DURATION_LABELS_SHORT = new Properties();
    static {
        DURATION_LABELS_SHORT.put("<1min", "< 1 min");
        DURATION_LABELS_SHORT.put("min", "min");
        DURATION_LABELS_SHORT.put("mins", "mins");
        DURATION_LABELS_SHORT.put("hr", "hr");
        DURATION_LABELS_SHORT.put("hrs", "hrs");
        DURATION_LABELS_SHORT.put("day", "day");
        DURATION_LABELS_SHORT.put("days", "days");
        DURATION_LABELS_SHORT.put("mon", "mon");
        DURATION_LABELS_SHORT.put("mons", "mon");
        DURATION_LABELS_SHORT.put("yr", "yr");
        DURATION_LABELS_SHORT.put("yrs", "yrs");
    }

    protected CPFormatter() {
    }

    /**
     * The cast drops the fraction before delegating, so 1536.9 bytes is formatted as 1536.
     */
    public static String getFileSizeString(double bytes) {
        return Formatter.getFileSizeString(Long.valueOf((long) bytes));
    }

    /**
     * Multiplies by 8 and picks the largest binary unit the bit count reaches. For example,
     * 1,000,000 bytes is 8,000,000 bits, which is at least 0x100000 (1,048,576) but below
     * 0x40000000, so the result is 8,000,000 / 1,048,576 ≈ 7.6 Mb. Negative input gives NA.
     */
    public static String getFileSizeStringAsBits(final double bytes) {
        final double bits = bytes * 8;
        double size = bits;
        if (bits < 0) {
            return NA;
        } else if (bits >= (0x10000000000l)) {
            size /= (0x10000000000l);
            return DECIMAL_FORMAT.get().format(size) + " Tb";
        } else if (bits >= (0x40000000)) {
            size /= (0x40000000);
            return DECIMAL_FORMAT.get().format(size) + " Gb";
        } else if (bits >= (0x100000)) {
            size /= (0x100000);
            return DECIMAL_FORMAT.get().format(size) + " Mb";
        } else if (bits >= (0x400)) {
            size /= (0x400);
            return DECIMAL_FORMAT.get().format(size) + " kb";
        } else {
            // The count is below 1024 here, so the int cast cannot overflow; it is printed whole
            // with a " b" suffix.
            return getNumberString((int) size) + " b";
        }
    }

    public static String getDurationString(long millis, boolean round) {
        return Time.getElapsedTimeString(millis, round, DURATION_LABELS_SHORT);
    }

    /**
     * Expects a fraction from 0 to 1. Values above 0.1 use the whole-percent pattern, so 0.5 gives
     * 50%. Values from 0 up to and including 0.1 keep two decimals, so 0.05 gives 5.00%. Anything
     * outside the range gives NA.
     */
    public static String getPercent(double percent) {
        if (percent > 1 || percent < 0) {
            return NA;
        } else if (percent > 0.1) {
            return PERCENT_SHORT_FORMAT.get().format(percent);
        } else {
            return PERCENT_LONG_FORMAT.get().format(percent);
        }
    }

    /**
     * A null Integer gives an empty string, not NA.
     */
    public static String getNumberString(Integer number) {
        String result = "";
        if (number != null) {
            result = getNumberString(number.intValue());
        }
        return result;
    }

    public static String getNumberString(int number) {
        return NUMBER_FORMAT.get().format(number);
    }

    public static String getNumberString(long number) {
        return NUMBER_FORMAT.get().format(number);
    }

    /**
     * Negative values give NA; any other value is rounded to a grouped whole number by the #,##0
     * pattern, so 1234.6 gives 1,235.
     */
    public static String negativeSafe(double value) {
        if (value < 0) {
            return NA;
        } else {
            return NUMBER_FORMAT.get().format(value);
        }
    }

    /**
     * Strips every % sign and parses the rest, so "12%" gives 12 and "-3" gives NA. Text that
     * still does not parse is returned unchanged. The text must not be null, since replaceAll is
     * called on it.
     */
    public static String negativeSafe(String text) {
        try {
            double value = Double.parseDouble(text.replaceAll("%", ""));
            return negativeSafe(value);
        } catch (NumberFormatException nfe) {
            return text;
        }
    }

    public static String getLongDateString(long millis) {
        return formatDateTime(new Date(millis));
    }

    public static String formatDateTime(Date date) {
        synchronized (DATE_TIME_FORMAT_SHORT) {
            return DATE_TIME_FORMAT_SHORT.format(date);
        }
    }

    public static String formatDate(Date date) {
        synchronized (DATE_FORMAT_SHORT) {
            return DATE_FORMAT_SHORT.format(date);
        }
    }

    /**
     * Returns null instead of throwing when the string does not match the default locale's short
     * date format.
     */
    public static Date parseDate(String dateString) {
        try {
            synchronized (DATE_FORMAT_SHORT) {
                return DATE_FORMAT_SHORT.parse(dateString);
            }
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getVersion() {
        return formatVersionNumber(CPVersion.getVersion());
    }

    public static String formatVersionNumber(long version) {
        return CPVersion.getVersionAsString(version, VERSION_FORMAT);
    }

    /**
     * A path reported as a volume is shown by its volume name, falling back to "System Disk" when
     * the name is empty or cannot be read. Otherwise a Windows drive colon at index 1 is dropped,
     * a leading "/" is dropped on other systems and a trailing "/" is trimmed. Each remaining "/"
     * becomes " > ", so "/data/photos/raw/" shows as "data > photos > raw".
     */
    public static String getPath(String path) {
        path = FileUtility.fixSeparators(path);
        Os os = SystemProperties.getOs();
        if (FileUtility.isVolume(new File(path), os)) {
            try {
                String volumeName = FileUtility.getVolumeName(path);
                if (!LangUtils.hasValue(volumeName))
                    return "System Disk";
                else
                    return volumeName;
            } catch (IOException e) {
                return "System Disk";
            }
        }
        if (SystemProperties.isOs(Os.Windows) && path.indexOf(':') == 1) {
            // replaceFirst touches only the drive colon, so "C:/Users" becomes "C/Users" and later
            // "C > Users".
            path = path.replaceFirst("[:]", "");// just remove 1st one
        }

        if (!SystemProperties.isOs(Os.Windows) && path.startsWith("/")) {
            path = path.substring(1);
        }

        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.replaceAll("/", " > ");
    }

    public static String getPath(File file) {
        String safePath = FileUtility.getSafePath(file);
        return getPath(safePath);
    }

    /**
     * Dashes are removed first, so both grouped and flat input are accepted. Only a 16-character
     * result is regrouped as four blocks of four and upper-cased, so "abcd-efgh-ijkl-mnop" gives
     * "ABCD-EFGH-IJKL-MNOP". A key of any other length comes back exactly as passed in. A key that
     * LangUtils.hasValue rejects gives an empty string.
     */
    public static String formatKey(String key) {
        if (!LangUtils.hasValue(key))
            return "";

        String formatted = key.replaceAll("[-]", "");

        if (!CPValidation.isValidRegistrationKey(formatted))
            return key;

        formatted = MessageFormat.format("{0}-{1}-{2}-{3}", formatted.substring(0, 4), formatted.substring(4, 8), formatted
            .substring(8, 12), formatted.substring(12));

        return formatted.toUpperCase();
    }

    /**
     * Lower-cases and removes every dash, so "ABCD-EFGH-IJKL-MNOP" gives "abcdefghijklmnop"; the
     * argument must not be null.
     */
    public static String flattenKey(String formattedKey) {
        String key = formattedKey.toLowerCase().replaceAll("-", "");

        return key;
    }

    /**
     * Widening to long before multiplying keeps minutes × 60000 from overflowing int, which it
     * would above 35,791 minutes. Division truncates, so 2880 minutes gives 2 days and 1439 gives
     * 0, which is then raised to the minimum.
     */
    public static int toDaysFromMinutes(int minutes, int minimum) {
        int days = (int) (((long) minutes * 60000L)
            / 86400000L);
        if (days < minimum) {
            days = minimum;
        }
        return days;
    }

    /**
     * Equal to days × 1440, computed in long; 2 days gives 2880.
     */
    public static int toMinutesFromDays(int days) {
        return (int) (((long) days * 86400000L)
            / 60000L);
    }

    /**
     * Truncates to whole minutes, then raises the result to the minimum: 90,000 ms gives 1, or 5
     * if the minimum is 5.
     */
    public static int toMinutesFromMs(long ms, int minimum) {
        int minutes = (int) (ms / 60000L);
        if (minutes < minimum) {
            minutes = minimum;
        }
        return minutes;
    }

    /**
     * Truncates to whole days, so 1.9 days' worth of milliseconds gives 1 before the minimum is
     * applied.
     */
    public static int toDaysFromMs(long ms, int minimum) {
        int days = (int) (ms / 86400000L);
        if (days < minimum) {
            days = minimum;
        }
        return days;
    }

    public static long toMsFromDays(int days) {
        return ((long) days * 86400000L);
    }

    public static long toMsFromMinutes(int minutes) {
        return ((long) minutes * 60000L);
    }

    /**
     * Converts kilobytes per second to kilobits per second, rounded to the nearest int: 12.5 gives
     * 100, while 0.06 gives 0.48, which rounds to 0.
     */
    public static int toKpbs(float kBps) {
        return Math.round(kBps * 8);// 8 bits in byte
    }

    public static float toKBps(float kbps) {
        return kbps / 8f;// 8 bits in byte
    }
}
