/*
 * Converts between program arguments, Properties and a one-line "key=value;key=value" string. Both
 * parsing paths go through putEntry, which trims, strips leading dashes and splits at the first
 * '='. They differ only in what a bare key gets: "true" for arguments, and nothing for stored
 * strings. toString sorts the keys, so the same properties always give the same string.
 */
package com.renrilin.utils;

import java.util.Properties;
import java.util.TreeSet;

/**
 * Program argument and property string helpers.
 */
public final class AppUtil {

    /** Separates the entries of a property string. */
    public static final String ENTRY_SEP = ";";

    private AppUtil() {
    }

    /**
     * Turns program arguments into properties: "key=value" sets key to value, and a lone "key"
     * sets it to "true". Leading dashes of a key are dropped, so "--key=value" works too.
     */
    public static Properties getCommandLineProperties(String[] args) {
        Properties props = new Properties();
        if (args != null) {
            for (String arg : args) {
                // A bare argument becomes a flag, e.g. "--verbose" gives verbose=true, while
                // "-n=3" gives n=3.
                putEntry(props, arg, "true");
            }
        }
        return props;
    }

    /**
     * Writes the properties as "key1=value1;key2=value2", sorted by key.
     */
    public static String toString(Properties props) {
        StringBuilder sb = new StringBuilder();
        if (props != null) {
            for (String key : new TreeSet<String>(props.stringPropertyNames())) {
                if (sb.length() > 0) {
                    sb.append(ENTRY_SEP);
                }
                sb.append(key).append('=').append(props.getProperty(key));
            }
        }
        return sb.toString();
    }

    /**
     * Reads a string written by {@link #toString(Properties)}; entries without '=' are skipped.
     */
    public static Properties fromString(String s) {
        Properties props = new Properties();
        if (s != null) {
            for (String entry : s.split(ENTRY_SEP)) {
                // A null default means entries without '=' are dropped rather than turned into
                // flags.
                putEntry(props, entry, null);
            }
        }
        return props;
    }

    private static void putEntry(Properties props, String entry, String valueIfNone) {
        if (entry == null) {
            return;
        }
        String e = entry.trim();
        // All leading dashes are stripped, so "-a", "--a" and "---a" name the same key.
        while (e.startsWith("-")) {
            e = e.substring(1);
        }
        // Only the first '=' splits, so "url=a=b" gives key url with value "a=b".
        int i = e.indexOf('=');
        // An entry that starts with '=' (i == 0) matches neither branch and is ignored, and so is
        // an empty entry.
        if (i > 0) {
            props.setProperty(e.substring(0, i).trim(), e.substring(i + 1).trim());
        } else if (i < 0 && e.length() > 0 && valueIfNone != null) {
            props.setProperty(e, valueIfNone);
        }
    }
}
