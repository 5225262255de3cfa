/*
 * A DataFileIOException subtype, so handlers of DataFileIOException or IOException also catch the
 * use of a closed data file.
 */
package com.renrilin.io;

/**
 * Thrown when a data file is used while it is closed (or no longer valid on disk).
 */
public class DataFileClosedException extends DataFileIOException {

    private static final long serialVersionUID = 1L;

    public DataFileClosedException(String message) {
        super(message);
    }
}
