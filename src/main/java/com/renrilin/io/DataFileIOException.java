/*
 * A checked IOException for data file failures; the closed-file and out-of-room subclasses extend
 * it, so one catch of this type covers all three.
 */
package com.renrilin.io;

import java.io.IOException;

/**
 * An I/O failure of a data file, wrapping the cause with the file's description.
 */
public class DataFileIOException extends IOException {

    private static final long serialVersionUID = 1L;

    public DataFileIOException(String message) {
        super(message);
    }

    public DataFileIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
