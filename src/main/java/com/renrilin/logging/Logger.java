/*
 * Wraps a java.util.logging logger, filling {} placeholders only when the level is loggable. It
 * builds each LogRecord itself, prefixed and with the logger name as the source class. A leftover
 * Throwable argument becomes the record's exception. The two WithStack methods attach the
 * exception only when a finer level is also on, and otherwise append its toString to the message.
 */
package com.renrilin.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A logger with {} placeholders in its messages, writing through java.util.logging. trace, debug,
 * info, warn and error log at FINEST, FINE, INFO, WARNING and SEVERE. An argument that is a
 * Throwable and is left over after the placeholders are filled (first or last) is logged as the
 * record's exception.
 */
public class Logger {

    private static final String PLACEHOLDER = "{}";

    private final java.util.logging.Logger logger;
    private final String prefix;

    Logger(java.util.logging.Logger logger, String prefix) {
        this.logger = logger;
        // A null prefix becomes empty, so write never prints "null" before a message.
        this.prefix = prefix == null ? "" : prefix;
    }

    public String getName() {
        return logger.getName();
    }

    public boolean isTraceEnabled() {
        return logger.isLoggable(Level.FINEST);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void trace(String msg, Object... args) {
        log(Level.FINEST, msg, args);
    }

    public void debug(String msg, Object... args) {
        log(Level.FINE, msg, args);
    }

    public void info(String msg, Object... args) {
        log(Level.INFO, msg, args);
    }

    public void warn(String msg, Object... args) {
        log(Level.WARNING, msg, args);
    }

    public void error(String msg, Object... args) {
        log(Level.SEVERE, msg, args);
    }

    /**
     * Logs at debug, with the stack of the exception only when trace is on.
     */
    public void debugWithTraceStack(String msg, Throwable t, Object... args) {
        logWithStack(Level.FINE, Level.FINEST, msg, t, args);
    }

    /**
     * Logs at info, with the stack of the exception only when debug is on.
     */
    public void infoWithDebugStack(String msg, Throwable t, Object... args) {
        logWithStack(Level.INFO, Level.FINE, msg, t, args);
    }

    private void logWithStack(Level level, Level stackLevel, String msg, Throwable t, Object[] args) {
        if (logger.isLoggable(level)) {
            if (logger.isLoggable(stackLevel)) {
                // The finer level is on, so the exception goes into the record and its stack is
                // printed.
                write(level, format(msg, args), t);
            } else {
                // Example: infoWithDebugStack at INFO only logs "failed java.io.IOException: x"
                // without a stack. A null exception adds nothing.
                write(level, format(msg, args) + (t != null ? " " + t : ""), null);
            }
        }
    }

    private void log(Level level, String msg, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        Throwable thrown = null;
        // Only arguments beyond the placeholder count are checked. "a {} b" with ("x", ex) has
        // count 1 and two arguments, so ex is taken. "{}" with (ex) alone has no surplus, so ex is
        // printed as text.
        if (args != null && args.length > count(msg)) {
            if (args[args.length - 1] instanceof Throwable) {
                thrown = (Throwable) args[args.length - 1];
                Object[] rest = new Object[args.length - 1];
                System.arraycopy(args, 0, rest, 0, rest.length);
                args = rest;
            } else if (args[0] instanceof Throwable) {
                thrown = (Throwable) args[0];
                Object[] rest = new Object[args.length - 1];
                System.arraycopy(args, 1, rest, 0, rest.length);
                args = rest;
            }
        }
        write(level, format(msg, args), thrown);
    }

    private void write(Level level, String msg, Throwable thrown) {
        LogRecord record = new LogRecord(level, prefix + msg);
        record.setLoggerName(logger.getName());
        // Setting the source class stops LogRecord from working out the caller from the stack,
        // which would point into this class. The source method stays null.
        record.setSourceClassName(logger.getName());
        record.setThrown(thrown);
        logger.log(record);
    }

    private static int count(String msg) {
        int n = 0;
        if (msg != null) {
            // Searching from i + 2 skips the placeholder just found. "{}{}" counts 2, and "{{}}"
            // counts 1.
            for (int i = msg.indexOf(PLACEHOLDER); i >= 0; i = msg.indexOf(PLACEHOLDER, i + 2)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Fills each {} in turn with the next argument; placeholders without an argument stay as
     * they are.
     */
    static String format(String msg, Object[] args) {
        // A null message gives "null". With no arguments, the message is returned with its
        // placeholders untouched.
        if (msg == null || args == null || args.length == 0) {
            return String.valueOf(msg);
        }
        StringBuilder sb = new StringBuilder(msg.length() + 32);
        int from = 0;
        int arg = 0;
        int i;
        while (arg < args.length && (i = msg.indexOf(PLACEHOLDER, from)) >= 0) {
            // String.valueOf turns a null argument into "null".
            sb.append(msg, from, i).append(String.valueOf(args[arg++]));
            from = i + 2;
        }
        // Adds the text after the last filled placeholder, including any placeholders left
        // unfilled.
        sb.append(msg.substring(from));
        return sb.toString();
    }
}
