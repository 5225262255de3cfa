/*
 * Prints log records formatted by Format42 straight to System.out, without going through any
 * logger handlers. Every entry point leads to one of two log methods. These check the root
 * logger's level, build a LogRecord with the given class and method as its source, and print it.
 * Both are synchronized on the class, so records printed here from different threads do not
 * interleave.
 */
package com.renrilin.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A simple logging utility that writes log records (per {@link com.renrilin.logging.Format42}) to the system out stream
 * only (no file handlers or otherwise).
 */
public class SystemOut {
    private static final Logger logger;
    private static final Format42 format42;

    static {
        // Only the root logger's level is consulted; its handlers are neither used nor changed.
        logger = Logger.getLogger("");
        // A single formatter instance is shared by all calls, guarded by the class lock.
        format42 = new Format42();
    }

    public static void warning(Class<?> cl, String sourceMethodName, String msg) {
        log(Level.WARNING, cl, sourceMethodName, msg);
    }

    public static void warning(Class<?> cl, String sourceMethodName, String msg, Throwable e) {
        log(Level.WARNING, cl, sourceMethodName, msg, e);
    }

    public static void info(Class<?> cl, String sourceMethodName, String msg) {
        log(Level.INFO, cl, sourceMethodName, msg);
    }

    public static void fine(Class<?> cl, String sourceMethodName, String msg) {
        log(Level.FINE, cl, sourceMethodName, msg);
    }

    public static void finer(Class<?> cl, String sourceMethodName, String msg) {
        log(Level.FINER, cl, sourceMethodName, msg);
    }

    public static void finest(Class<?> cl, String sourceMethodName, String msg) {
        log(Level.FINEST, cl, sourceMethodName, msg);
    }

    /**
     * Formats message according to defined formatter to log using class <i>cl</i>, level <i>lvl</i>, and message
     * <i>msg</i>.
     *
     * @param lvl
     * @param cl               the log record's class (needed for caller information).
     * @param sourceMethodName the log record's method (needed for caller information).
     * @param msg
     */
    public static synchronized void log(Level lvl, Class<?> cl, String sourceMethodName, String msg) {
        // With the root logger at INFO, for example, FINE calls print nothing, while WARNING calls
        // print.
        if (logger.isLoggable(lvl)) {
            LogRecord record = new LogRecord(lvl, msg);
            // Setting source class and method explicitly stops LogRecord from inferring the caller
            // from the stack, which here would find SystemOut itself.
            record.setSourceClassName(cl.getName());
            record.setSourceMethodName(sourceMethodName);
            // Uses print, not println, so any line end comes from Format42's output.
            System.out.print(format42.format(record));
        }
    }

    /**
     * Formats message according to defined formatter to log using class <i>cl</i>, level <i>lvl</i>, and message
     * <i>msg</i> plus exception <i>e</i>.
     *
     * @param lvl
     * @param cl               the log record's class (needed for caller information).
     * @param sourceMethodName the log record's method (needed for caller information).
     * @param msg
     * @param e
     */
    public static synchronized void log(Level lvl, Class<?> cl, String sourceMethodName, String msg, Throwable e) {
        if (logger.isLoggable(lvl)) {
            LogRecord record = new LogRecord(lvl, msg);
            record.setSourceClassName(cl.getName());
            record.setSourceMethodName(sourceMethodName);
            // The throwable is attached so the formatter can include it in the output.
            record.setThrown(e);
            System.out.print(format42.format(record));
        }
    }

    public static void main(String[] args) {
        // Demo: logger.fine goes through the root logger's handlers, while the two log calls print
        // directly. Whether each appears depends on the levels after Format42.start.
        Format42.start(Level.FINE);
        logger.fine("logger test");
        log(Level.FINE, SystemOut.class, "method", "sysout test");
        log(Level.FINE, SystemOut.class, "method", "sysout test2");
    }
}
