/*
 * Formats log records through Format42, then replaces every case-insensitive occurrence of the
 * lower-case base name with appBaseName. No replacement is made when appBaseName already equals
 * the base name ignoring case.
 */
package com.ixlatra.common;

import com.renrilin.logging.Format42;

import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CPLogFormat extends Format42 {

    /**
     * Each thread compiles and keeps its own Pattern instance.
     */
    private final ThreadLocal<Pattern> pattern = new ThreadLocal<Pattern>() {
        @Override
        protected Pattern initialValue() {
            return Pattern.compile("(?i)" + CPConstant.C42_APP_BASE_NAME_LOWER);
        }
    };

    private final boolean replaceBaseName;
    private final String appBaseName;

    public CPLogFormat(String appBaseName) {
        this.appBaseName = appBaseName;
        // A null appBaseName throws NullPointerException here.
        this.replaceBaseName = !this.appBaseName.equalsIgnoreCase(CPConstant.C42_APP_BASE_NAME_LOWER);
    }

    /* (non-Javadoc)
     * @see com.renrilin.logging.Format42#format(java.util.logging.LogRecord)
     */
    @Override
    public String format(LogRecord record) {
        String line = super.format(record);
        if (replaceBaseName) {
            Matcher matcher = pattern.get().matcher(line);
            if (matcher.find()) {
                // replaceAll starts again from the beginning, so the match found by find() is
                // included. A $ or \ in appBaseName is read by replaceAll as a group reference or
                // an escape.
                return matcher.replaceAll(appBaseName);
            } else {
                return line;
            }
        } else {
            return line;
        }
    }

}
