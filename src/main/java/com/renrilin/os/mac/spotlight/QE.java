/*
 * Static string builders that join comparisons and conjunctions into mdfind query text, quoting
 * plain values and passing '$' values through as they are.
 */
package com.renrilin.os.mac.spotlight;

/**
 * Builds Spotlight query expressions. A value starting with '$' (such as "$time.now(-5)") is an
 * expression of its own and goes in as is; any other value is quoted.
 */
public class QE {

    private QE() {
    }

    /** attribute > value */
    public static String gt(String attribute, String value) {
        return attribute + " > " + value(value);
    }

    /** attribute != value */
    public static String notEq(String attribute, String value) {
        return attribute + " != " + value(value);
    }

    /** Both expressions hold. */
    public static String and(String left, String right) {
        return "(" + left + ") && (" + right + ")";
    }

    private static String value(String value) {
        if (value.startsWith("$")) {
            return value;
        }
        // Backslashes are escaped first so the backslashes added before quotes are not doubled;
        // for example a"b becomes "a\"b".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
