/*
 * Names operating systems, each with a short lowercase code from which fromCode resolves a
 * constant and which titleName capitalizes for display.
 */
package com.renrilin.utils;

import org.apache.commons.lang3.StringUtils;

public enum Os {
    Windows("win"),
    Macintosh("mac"),
    Linux("linux"),
    Solaris("solaris"),
    OpenSolaris("opensolaris"),
    Other("other");

    /**
     * Set once per constant by the constructor and read by both lookup and display.
     */
    private String code;

    private Os(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Codes match exactly and case-sensitively. Null or any other value throws
     * UnsupportedOperationException.
     */
    public static Os fromCode(String code) {
        // Calling equals on the constant's code rather than on the argument keeps a null argument
        // from raising NullPointerException before the final throw.
        if (Windows.code.equals(code)) {
            return Windows;
        }
        if (Macintosh.code.equals(code)) {
            return Macintosh;
        }
        if (Linux.code.equals(code)) {
            return Linux;
        }
        if (Other.code.equals(code)) {
            return Other;
        }
        throw new UnsupportedOperationException("Invalid Os code=" + code);
    }

    public String titleName() {
        // Example: 'win' gives 'Win', 'linux' gives 'Linux'.
        return StringUtils.capitalize(code);
    }
}
