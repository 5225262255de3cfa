/*
 * Converts log4j Levels to java.util.logging Levels and applies them to named java.util.logging
 * loggers. Each logger is kept in a map so that its level stays in effect.
 */
package com.renrilin.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Level;

/**
 * Sets the levels of named loggers at run time.
 */
public final class C42LoggerConfig {

    /** Holds the loggers whose level was set, so that the setting is not lost. */
    private static final Map<String, java.util.logging.Logger> configured =
            new ConcurrentHashMap<String, java.util.logging.Logger>();

    private C42LoggerConfig() {
    }

    /**
     * Sets the level of the named logger: TRACE, DEBUG, INFO, WARN and ERROR/FATAL are FINEST, FINE,
     * INFO, WARNING and SEVERE; OFF and ALL stay as they are.
     */
    public static void setLevel(String loggerName, Level level) {
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger(loggerName);
        // Setting a name again replaces the map entry with the same logger.
        configured.put(loggerName, logger);
        logger.setLevel(toJul(level));
    }

    private static java.util.logging.Level toJul(Level level) {
        // A null level means the logger inherits its parent's level.
        if (level == null) {
            return null;
        }
        // OFF and ALL are tested first because isMoreSpecificThan compares int levels. OFF is 0,
        // below ERROR's 200, so it would fall into SEVERE. ALL is the largest value, so it would
        // fall to FINEST.
        if (level == Level.OFF) {
            return java.util.logging.Level.OFF;
        }
        if (level == Level.ALL) {
            return java.util.logging.Level.ALL;
        }
        // Both FATAL (100) and ERROR (200) map to SEVERE. A custom level of 350 fails the WARN
        // test (300) but passes INFO (400), so it maps to INFO.
        if (level.isMoreSpecificThan(Level.ERROR)) {
            return java.util.logging.Level.SEVERE;
        }
        if (level.isMoreSpecificThan(Level.WARN)) {
            return java.util.logging.Level.WARNING;
        }
        if (level.isMoreSpecificThan(Level.INFO)) {
            return java.util.logging.Level.INFO;
        }
        if (level.isMoreSpecificThan(Level.DEBUG)) {
            return java.util.logging.Level.FINE;
        }
        return java.util.logging.Level.FINEST;
    }
}
