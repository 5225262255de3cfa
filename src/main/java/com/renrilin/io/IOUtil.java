/*
 * Static helpers for closing streams without letting a close failure escape.
 */
package com.renrilin.io;

import java.io.Closeable;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Small I/O helpers.
 */
public final class IOUtil {

    private static final Logger log = Logger.getLogger(IOUtil.class.getName());

    private IOUtil() {
    }

    /**
     * Closes quietly; null is ignored and a failure is only logged.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Logged only at FINE, so a failed close never disturbs the caller, as in a
                // finally block that is already returning or throwing.
                log.log(Level.FINE, "Exception closing " + closeable + ", " + e, e);
            }
        }
    }
}
