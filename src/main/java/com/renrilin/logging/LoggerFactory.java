/*
 * Builds a Logger around the java.util.logging logger named after the class, with an optional
 * message prefix. Each call makes a new wrapper.
 */
package com.renrilin.logging;

/**
 * Gives the Logger of a class.
 */
public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> cl) {
        return getLogger(cl, null);
    }

    /**
     * @param prefix put before every message of the logger.
     */
    public static Logger getLogger(Class<?> cl, String prefix) {
        return new Logger(java.util.logging.Logger.getLogger(cl.getName()), prefix);
    }
}
