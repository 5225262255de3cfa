/*
 * Static implementations of the PAC script functions, fed script values by the proxy objects. Host
 * tests work on plain strings, while the DNS functions resolve through InetAddress and use only
 * IPv4 results. isInNet compares masked dotted quads. The three range functions share one path:
 * copy the arguments into a list, let now() strip a trailing "GMT" and choose the clock, normalize
 * each value with text(), and test with inRange, where a start after the end wraps around.
 */
package com.renrilin.net.proxy.pac.parser;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * The functions a proxy auto-config script may call, as the PAC format defines them.
 */
final class PacScriptMethods {

    private static final String GMT = "GMT";
    /**
     * Index equals Calendar.DAY_OF_WEEK minus 1 (SUNDAY is 1, so index 0).
     */
    private static final List<String> DAYS = Arrays.asList("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT");
    /**
     * Index equals Calendar.MONTH, which counts JANUARY as 0.
     */
    private static final List<String> MONTHS = Arrays.asList("JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG",
            "SEP", "OCT", "NOV", "DEC");

    private PacScriptMethods() {
    }

    /** True when the host name has no domain part (no dot). */
    static Boolean isPlainHostName(String host) {
        return host.indexOf('.') < 0;
    }

    /** True when the host name ends with the domain, e.g. ("www.example.com", ".example.com"). */
    static Boolean dnsDomainIs(String host, String domain) {
        // A case-sensitive suffix test with no check at the dot.
        return host.endsWith(domain);
    }

    /** True when host equals hostdom, or host is unqualified and hostdom starts with host + ".". */
    static Boolean localHostOrDomainIs(String host, String hostdom) {
        return host.equals(hostdom) || (host.indexOf('.') < 0 && hostdom.startsWith(host + "."));
    }

    static Boolean isResolvable(String host) {
        // Does a full lookup, so it is true only when the host has an IPv4 address.
        return dnsResolve(host) != null;
    }

    /** The IPv4 address of the host as text, or null when it does not resolve. */
    static String dnsResolve(String host) {
        try {
            // The first IPv4 address wins; a host with only IPv6 addresses gives null.
            for (InetAddress a : InetAddress.getAllByName(host)) {
                if (a instanceof Inet4Address) {
                    return a.getHostAddress();
                }
            }
        } catch (UnknownHostException e) {
            // unresolvable
        }
        return null;
    }

    /** The IPv4 address of this machine. */
    static String myIpAddress() {
        try {
            InetAddress local = InetAddress.getLocalHost();
            // An IPv6 local address, or a failed lookup, falls back to the IPv4 loopback text.
            if (local instanceof Inet4Address) {
                return local.getHostAddress();
            }
        } catch (UnknownHostException e) {
            // fall through
        }
        return "127.0.0.1";
    }

    /** The number of dots in the host name. */
    static Integer dnsDomainLevels(String host) {
        int count = 0;
        for (int i = 0; i < host.length(); i++) {
            if (host.charAt(i) == '.') {
                count++;
            }
        }
        return count;
    }

    /** Shell expression match: '*' stands for any text, '?' for one character. */
    static Boolean shExpMatch(String str, String shexp) {
        // Builds a regex: '*' becomes ".*", '?' becomes '.', and every other character is quoted
        // so '.' matches only a dot. Pattern.matches needs the whole string to match.
        StringBuilder regex = new StringBuilder();
        for (char c : shexp.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.matches(regex.toString(), str);
    }

    /** True when the host's IPv4 address, masked, equals the masked pattern. */
    static Boolean isInNet(String host, String pattern, String mask) {
        // Only the host is resolved; pattern and mask must already be dotted numbers.
        String ip = dnsResolve(host);
        if (ip == null) {
            return false;
        }
        long[] a = toNumbers(ip);
        long[] p = toNumbers(pattern);
        long[] m = toNumbers(mask);
        if (a == null || p == null || m == null) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if ((a[i] & m[i]) != (p[i] & m[i])) {
                return false;
            }
        }
        return true;
    }

    private static long[] toNumbers(String dotted) {
        // Null unless there are exactly four dot-separated integers; octet values are not
        // range-checked.
        String[] parts = dotted.split("\\.");
        if (parts.length != 4) {
            return null;
        }
        long[] n = new long[4];
        try {
            for (int i = 0; i < 4; i++) {
                n[i] = Long.parseLong(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return n;
    }

    /** weekdayRange(wd1 [, wd2] [, "GMT"]): today is wd1, or lies from wd1 to wd2 (the week wraps). */
    static Boolean weekdayRange(Object[] args) {
        // The copy is needed because now() removes "GMT", and the fixed-size list from
        // Arrays.asList would throw UnsupportedOperationException.
        List<Object> values = new ArrayList<>(Arrays.asList(args));
        Calendar now = now(values);
        if (values.isEmpty()) {
            return false;
        }
        // DAY_OF_WEEK runs 1..7, so subtracting 1 gives the DAYS index 0..6.
        int today = now.get(Calendar.DAY_OF_WEEK) - 1;
        int start = DAYS.indexOf(text(values.get(0)));
        // With one day, start equals end and only that day matches.
        int end = values.size() > 1 ? DAYS.indexOf(text(values.get(1))) : start;
        if (start < 0 || end < 0) {
            return false;
        }
        // ("FRI", "MON") gives start 5 and end 1, which wraps: Saturday (6) is true and Wednesday
        // (3) is false.
        return inRange(today, start, end);
    }

    /**
     * dateRange with days (1-31), month names and years (4 digits), as one value or as a range
     * start..end of the same fields, optionally followed by "GMT".
     */
    static Boolean dateRange(Object[] args) {
        List<Object> values = new ArrayList<>(Arrays.asList(args));
        Calendar now = now(values);
        int n = values.size();
        // After GMT is removed only 1, 2, 4 or 6 values pass; an odd count above 1 cannot split
        // into equal start and end halves.
        if (n == 0 || n > 6 || (n > 1 && n % 2 != 0)) {
            return false;
        }
        // single value: the same as a range from it to itself
        List<Object> startValues = n == 1 ? values : values.subList(0, n / 2);
        // (1, "JUN", 15, "AUG") splits into start (1, "JUN") and end (15, "AUG").
        List<Object> endValues = n == 1 ? values : values.subList(n / 2, n);
        int[] start = dateFields(startValues);
        int[] end = dateFields(endValues);
        if (start == null || end == null) {
            return false;
        }
        // The month is 0-based, matching the MONTHS indexes that dateFields stores.
        int[] current = { now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH) };
        long s = 0, e = 0, c = 0;
        // Packs the fields both ends give, weighting each by 10000, so numeric order is date
        // order. A field given on one end only fails; a field given on neither end is skipped. For
        // start {-1,5,1} and end {-1,7,15}: s=50001, e=70015, and 4 July gives c=60004, which is
        // in range.
        for (int i = 0; i < 3; i++) {
            if (start[i] >= 0 && end[i] >= 0) {
                s = s * 10000 + start[i];
                e = e * 10000 + end[i];
                c = c * 10000 + current[i];
            } else if (start[i] >= 0 || end[i] >= 0) {
                return false;
            }
        }
        // A start after the end wraps, so ("DEC", "JAN") covers both months.
        return inRange(c, s, e);
    }

    /** year, month (0-11), day; -1 for a field not given; null when a value is not understood. */
    private static int[] dateFields(List<Object> values) {
        // A later value for the same field overwrites an earlier one.
        int[] fields = { -1, -1, -1 };
        for (Object v : values) {
            String t = text(v);
            int month = MONTHS.indexOf(t);
            if (month >= 0) {
                fields[1] = month;
                continue;
            }
            int number;
            try {
                // The fraction is truncated, so "15.7" is day 15.
                number = (int) Double.parseDouble(t);
            } catch (NumberFormatException e) {
                return null;
            }
            // 1..31 is a day and anything above 31 is a year, e.g. 1995; 0 or a negative number
            // rejects the whole call.
            if (number >= 1 && number <= 31) {
                fields[2] = number;
            } else if (number > 31) {
                fields[0] = number;
            } else {
                return null;
            }
        }
        return fields;
    }

    /**
     * timeRange(hour), timeRange(hour1, hour2), timeRange(h1, m1, h2, m2) or
     * timeRange(h1, m1, s1, h2, m2, s2), optionally followed by "GMT".
     */
    static Boolean timeRange(Object[] args) {
        List<Object> values = new ArrayList<>(Arrays.asList(args));
        Calendar now = now(values);
        int n = values.size();
        // Any value that is not a number makes the call false.
        int[] v = new int[n];
        try {
            for (int i = 0; i < n; i++) {
                v[i] = (int) Double.parseDouble(text(values.get(i)));
            }
        } catch (NumberFormatException e) {
            return false;
        }
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // Seconds since midnight, e.g. 09:30:15 gives 34215.
        int current = hour * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        switch (n) {
            case 1:
                // One value compares the hour only: timeRange(12) holds from 12:00:00 to 12:59:59.
                return hour == v[0];
            case 2:
                // (9, 17) gives 32400..61200, inclusive, so 17:00:00 matches and 17:00:01 does
                // not; (22, 6) wraps across midnight.
                return inRange(current, v[0] * 3600, v[1] * 3600);
            case 4:
                return inRange(current, v[0] * 3600 + v[1] * 60, v[2] * 3600 + v[3] * 60);
            case 6:
                return inRange(current, v[0] * 3600 + v[1] * 60 + v[2], v[3] * 3600 + v[4] * 60 + v[5]);
            // 0, 3, 5 or more than 6 values give false.
            default:
                return false;
        }
    }

    /** Inclusive range; when start is after end the range wraps around. */
    private static boolean inRange(long value, long start, long end) {
        // Both ends are inclusive.
        if (start <= end) {
            return value >= start && value <= end;
        }
        return value >= start || value <= end;
    }

    /** The current time, in GMT when the last value is "GMT" (which is then removed). */
    private static Calendar now(List<Object> values) {
        // Only the last argument is checked; text() uppercases it, so "gmt" also selects UTC.
        if (!values.isEmpty() && GMT.equals(text(values.get(values.size() - 1)))) {
            values.remove(values.size() - 1);
            return Calendar.getInstance(TimeZone.getTimeZone(GMT));
        }
        return Calendar.getInstance();
    }

    private static String text(Object value) {
        // A whole Double prints without ".0", e.g. 2.0 becomes "2", so numeric parsing and the
        // name lookups see plain digits.
        if (value instanceof Double && ((Double) value) == Math.floor((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        // Trimming and uppercasing with ROOT locale let "mon" match "MON" in any default locale.
        return String.valueOf(value).trim().toUpperCase(Locale.ROOT);
    }
}
