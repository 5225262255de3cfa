/*
 * Formats each log record on one line: time, level and thread padded to fixed widths, source, then
 * message, followed by any stack trace. start() throws away the current logging setup and logs to
 * the console through this formatter. use() puts default properties under the caller's, writes
 * them to bytes and loads them into LogManager. format() reuses one date and one date formatter
 * per instance, which is why it is synchronized.
 */
package com.renrilin.logging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The log line format of the program: date and time, level, thread, source class and method,
 * message, and the stack trace of an attached exception.
 * 
 * <pre>
 * [12.14.26 15:04:05.123 INFO    main           com.renrilin.Foo.bar] message
 * </pre>
 */
public class Format42 extends Formatter {

    public static final String DATE_FORMAT = "MM.dd.yy HH:mm:ss.SSS";

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * SimpleDateFormat and the reused Date are not safe to share between threads, so format holds
     * the instance lock while using them.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
    private final Date date = new Date();

    /**
     * Logs to the console in this format at the given level and above, in place of the present
     * handlers of the root logger.
     */
    public static void start(Level level) {
        // Reset removes the handlers of every logger, so records are not printed twice through old
        // handlers.
        LogManager.getLogManager().reset();
        Logger root = Logger.getLogger("");
        Handler handler = new ConsoleHandler();
        handler.setFormatter(new Format42());
        handler.setLevel(level);
        root.addHandler(handler);
        // The root level is set as well as the handler level. Records below the logger level are
        // dropped before any handler sees them.
        root.setLevel(level);
    }

    /**
     * Reads the given logging properties, logging to the console in this format at INFO unless
     * they name handlers and a formatter of their own.
     */
    public static void use(Properties props) throws IOException {
        Properties p = new Properties();
        // Defaults are set first so that putAll lets the caller's keys override them.
        p.setProperty("handlers", ConsoleHandler.class.getName());
        p.setProperty(".level", Level.INFO.getName());
        p.setProperty(ConsoleHandler.class.getName() + ".level", Level.ALL.getName());
        p.setProperty(ConsoleHandler.class.getName() + ".formatter", Format42.class.getName());
        p.putAll(props);
        // readConfiguration takes a stream, so the merged properties are written to bytes and read
        // back.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.store(out, null);
        LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(out.toByteArray()));
    }

    @Override
    public synchronized String format(LogRecord record) {
        StringBuilder sb = new StringBuilder(200);
        date.setTime(record.getMillis());
        sb.append('[').append(dateFormat.format(date)).append(' ');
        // Pads short names but never truncates. FINEST gets one space, and WARNING fills the width
        // of 7 exactly.
        pad(sb, record.getLevel().getName(), 7);
        sb.append(' ');
        // Uses the name of the thread running format, not anything stored in the record.
        pad(sb, Thread.currentThread().getName(), 14);
        sb.append(' ');
        // Falls back to the logger name when no source class is set.
        String source = record.getSourceClassName() != null ? record.getSourceClassName() : record.getLoggerName();
        if (source != null) {
            sb.append(source);
            if (record.getSourceMethodName() != null) {
                sb.append('.').append(record.getSourceMethodName());
            }
        }
        sb.append("] ");
        sb.append(formatMessage(record));
        // Ends the message line first, so a stack trace starts on its own line.
        sb.append(LINE_SEPARATOR);
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            record.getThrown().printStackTrace(pw);
            pw.flush();
            // Appending the StringWriter adds its text, which printStackTrace ends with a line
            // separator.
            sb.append(sw);
        }
        return sb.toString();
    }

    private static void pad(StringBuilder sb, String s, int width) {
        sb.append(s);
        for (int i = s.length(); i < width; i++) {
            sb.append(' ');
        }
    }
}
