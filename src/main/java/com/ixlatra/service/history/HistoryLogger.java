/*
 * Keeps one static java.util.logging logger for the user-visible history, fed only through info
 * and warning. Both resolve a text key with its parameters and write the resulting line through a
 * HistoryFormatter. init must run first: it replaces the file handler and records the file count
 * that getFile uses to name the current file. The text bundle is loaded lazily on the first entry
 * and dropped by reinitBundle, so a locale change takes effect on the next entry.
 */
package com.ixlatra.service.history;

import com.ixlatra.service.CPText;
import com.renrilin.i18n.Text;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The user-visible history (log/history.log). Each entry is one line, "L MM/dd/yy hh:mma text", where L is the level
 * initial; the UI reads the file back through GetHistoryLogMessage and splits it on those spaces. Entries are given
 * as text keys resolved in the current locale; a key starting with "!" is already resolved text. Nothing is written
 * until init succeeds.
 */
public class HistoryLogger {
    private static final Logger log = Logger.getLogger(HistoryLogger.class.getName());

    /** Dedicated logger; it never hands its records to the root handlers. */
    private static final Logger history = Logger.getLogger("com.ixlatra.service.history");
    static {
        history.setUseParentHandlers(false);
    }

    private static Text text;

    /** The file count of the open history log; the FileHandler numbers its files only when it is above 1. */
    private static int count = 1;

    /**
     * Opens the history file, replacing any handler of an earlier init.
     */
    public static synchronized void init(FileHandlerParams params) throws IOException {
        for (Handler h : history.getHandlers()) {
            history.removeHandler(h);
            h.close();
        }
        // The handlers are already removed at this point, so without a pattern the history stays
        // closed and write drops every entry.
        if (params == null || !LangUtils.hasValue(params.getPattern())) {
            log.warning("No history log configured.");
            return;
        }
        // Set before getFile, which reads this field to decide on the ".0" suffix; a count of 0 or
        // less from the params becomes 1.
        count = Math.max(1, params.getCount());
        final File file = getFile(params.getPattern());
        final File parent = file.getAbsoluteFile().getParentFile();
        // FileHandler does not create missing directories, so the parent folder is made first; if
        // mkdirs fails, the FileHandler constructor throws an IOException.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        final FileHandler handler = new FileHandler(params.getPattern(), params.getLimit(), count,
                params.isAppend());
        handler.setEncoding("UTF-8");
        handler.setFormatter(new HistoryFormatter());
        final Level level = params.getLevel();
        handler.setLevel(level != null ? level : Level.INFO);
        history.addHandler(handler);
        // The logger passes every record, leaving the handler's level (INFO when the params give
        // none) as the only filter.
        history.setLevel(Level.ALL);
        reinitBundle();
    }

    /**
     * The current history file for a java.util.logging pattern, i.e. generation 0 of the pattern; like the
     * FileHandler, it adds ".0" when the log has more than one file and the pattern has no %g.
     */
    public static File getFile(String pattern) {
        final StringBuilder b = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            final char c = pattern.charAt(i);
            // A '%' at the very end has no following character and is copied as is; an unknown
            // escape such as %x is copied as both characters.
            if (c == '%' && i + 1 < pattern.length()) {
                final char n = pattern.charAt(++i);
                switch (n) {
                case 't':
                    b.append(System.getProperty("java.io.tmpdir"));
                    break;
                case 'h':
                    b.append(System.getProperty("user.home"));
                    break;
                case 'g':
                case 'u':
                    b.append('0');
                    break;
                case '%':
                    b.append('%');
                    break;
                default:
                    b.append(c).append(n);
                }
            } else {
                b.append(c);
            }
        }
        // Example: pattern "%h/log/history.log" with count 2 gives user.home +
        // "/log/history.log.0"; with count 1 no suffix is added.
        if (count > 1 && !pattern.contains("%g")) {
            b.append(".0");
        }
        return new File(b.toString());
    }

    /**
     * Drops the cached text so the next entry is resolved with the current locale.
     */
    public static synchronized void reinitBundle() {
        text = null;
    }

    private static synchronized Text getText() {
        if (text == null) {
            try {
                text = CPText.getTextInstance();
            } catch (RuntimeException e) {
                // without a text bundle the keys themselves are written
                log.log(Level.WARNING, "Unable to load history text, using keys. " + e, e);
                text = new Text();
            }
        }
        return text;
    }

    public static String getString(String key, Object... params) {
        return getText().getString(key, params);
    }

    /**
     * The plural form of key (key.none, key.one, key.many) for the count.
     */
    public static String getPluralString(String key, int count) {
        return getText().getPlural(key, count);
    }

    public static void info(String key, Object... params) {
        write(Level.INFO, key, params);
    }

    public static void warning(String key, Object... params) {
        write(Level.WARNING, key, params);
    }

    private static void write(Level level, String key, Object... params) {
        // No handlers means init never succeeded or had no pattern, so the key is not even
        // resolved.
        if (history.getHandlers().length == 0) {
            return;
        }
        // Any failure while resolving or writing the entry is logged and swallowed, so a history
        // entry never throws into its caller.
        try {
            history.log(level, getString(key, params));
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unable to write history entry " + key + ", " + e, e);
        }
    }

    /**
     * "I 12/14/09 03:26PM text" plus the line separator.
     */
    private static class HistoryFormatter extends Formatter {
        private static final String NEWLINE = System.getProperty("line.separator");

        @Override
        public String format(LogRecord record) {
            // A new SimpleDateFormat is created for each record because its instances must not be
            // shared between threads without locking.
            final SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy hh:mma");
            final StringBuilder b = new StringBuilder();
            b.append(record.getLevel().getName().charAt(0)).append(' ');
            b.append(df.format(new Date(record.getMillis()))).append(' ');
            b.append(record.getMessage()).append(NEWLINE);
            return b.toString();
        }
    }
}
