/*
 * Keeps a Properties table mirrored in a file: the file constructor loads it once, callers change
 * entries through Properties or the typed utils helper, and store writes the whole table to a
 * sibling .tmp file and then moves that over the original. Load and store failures are logged and
 * never thrown, so callers keep working with whatever the table holds. The copy constructor has no
 * file, so store on it only logs a warning. The utils helper is an inner class bound to this
 * instance, so it is transient and rebuilt by readObject.
 */
package com.renrilin.io;

import com.renrilin.utils.PropertiesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Properties kept in a file: loaded when constructed, written back (through a temporary file, then renamed) by
 * {@link #store()}.
 */
public class PropertiesDataFile extends Properties {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(PropertiesDataFile.class.getName());

    private static final String TMP = ".tmp";

    private final File path;

    /** typed access to these properties */
    protected transient Utils utils = new Utils();

    /**
     * Properties copied from the given ones, with no file behind them.
     */
    public PropertiesDataFile(Properties props) {
        super();
        this.path = null;
        if (props != null) {
            putAll(props);
        }
    }

    /**
     * Properties backed by the given file, loaded now if it exists.
     * 
     * @param required if true, a missing or unreadable file is logged as a warning
     */
    public PropertiesDataFile(File path, boolean required) {
        super();
        this.path = path;
        // Loading happens here, so the table is filled before the constructor returns.
        load(required);
    }

    public File getPath() {
        return path;
    }

    private void load(boolean required) {
        // When the file is not required, its absence is expected and skipped silently, leaving the
        // table empty.
        if (path == null || !path.exists()) {
            if (required) {
                log.warning("Properties file does not exist! path=" + path);
            }
            return;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            // Properties.load reads the stream as ISO-8859-1 with escapes, the same encoding
            // store(OutputStream) writes.
            load(in);
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to load properties file! path=" + path + ", e=" + e, e);
        } finally {
            // Closed in finally so the stream is released whether loading succeeded or failed.
            IOUtil.close(in);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Deserialization leaves the transient utils field null, so it is rebuilt here, bound to
        // the restored table.
        utils = new Utils();
    }

    /**
     * Writes the properties to the file. Failures are logged. Stores from other threads wait their turn, since they
     * write through the same temporary file.
     */
    public synchronized void store() {
        if (path == null) {
            log.warning("No file to store properties to! " + this);
            return;
        }
        // The temporary file sits beside the target, e.g. settings.properties.tmp, so the move
        // stays on one file system.
        File tmp = new File(path.getPath() + TMP);
        OutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            // A null comment adds no comment line, though Properties.store still writes its
            // timestamp line first.
            store(out, null);
            // Closing before the move flushes every byte and releases the temporary file; clearing
            // out keeps the finally from closing it a second time.
            out.close();
            out = null;
            // The original is replaced only after the full write succeeded, so a failure before
            // this point leaves it untouched.
            Files.move(tmp.toPath(), path.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to store properties file! path=" + path + ", e=" + e, e);
        } finally {
            IOUtil.close(out);
        }
    }

    /**
     * Typed getters and setters over the enclosing properties, with times kept as readable dates.
     */
    protected class Utils extends PropertiesUtil {

        /**
         * Includes milliseconds and a numeric zone offset, so a time formatted with this pattern
         * parses back to the same millisecond.
         */
        private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

        protected Utils() {
            super(PropertiesDataFile.this);
        }

        /**
         * Reads a time stored as a readable date; a plain number of milliseconds is accepted too.
         */
        public long getTimeFromDate(String key, long defaultValue) {
            String value = getProperty(key);
            // A missing or blank value gives the default.
            if (value == null || value.trim().length() == 0) {
                return defaultValue;
            }
            value = value.trim();
            try {
                // A plain number is taken as milliseconds first, which also reads back negative
                // times that setDateFromTime stores as numbers, e.g. -1.
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                // not a number, a date
            }
            try {
                // A new formatter on each call, since SimpleDateFormat instances are not safe to
                // share between threads.
                return new SimpleDateFormat(DATE_FORMAT).parse(value).getTime();
            } catch (ParseException e) {
                log.warning("Invalid date for key=" + key + ", value=" + value);
                return defaultValue;
            }
        }

        /**
         * Stores a time as a readable date; a negative time (none) is stored as the number.
         */
        public void setDateFromTime(String key, long time) {
            if (time < 0) {
                setProperty(key, String.valueOf(time));
            } else {
                setProperty(key, new SimpleDateFormat(DATE_FORMAT).format(new Date(time)));
            }
        }
    }
}
