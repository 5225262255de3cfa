/*
 * Formats each log record as one line: the first letter of its level, the time in DATE_FORMAT, the
 * message and the platform line separator.
 */
package com.renrilin.logging;

import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a log record as one line: level initial, date and message.
 */
public class SimpleFormatter extends Formatter {
    public static final String DATE_FORMAT = "MM/dd/yy hh:mma";

    /**
     * dat, timeFormatter and args are reused across calls, which is why format is synchronized.
     */
    private final Date dat = new Date();
    private final MessageFormat timeFormatter =
            new MessageFormat("{0} {1,date," + DATE_FORMAT + "} {2}{3}");
    private final Object[] args = new Object[4];

    public SimpleFormatter() {
        String lineSeparator = System.getProperty("line.separator");
        // Slot 3 is filled once here; format fills slots 0 to 2 for each record.
        args[3] = lineSeparator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized String format(LogRecord record) {
        dat.setTime(record.getMillis());
        // WARNING gives 'W' and INFO gives 'I'; FINE, FINER and FINEST all give 'F'.
        args[0] = record.getLevel().getName().charAt(0);
        args[1] = dat;
        // formatMessage applies the record's resource bundle and parameters.
        args[2] = formatMessage(record);

        StringBuffer sb = new StringBuffer(256);
        timeFormatter.format(args, sb, null);
        return sb.toString();
    }
}
