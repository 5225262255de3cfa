/*
 * A DataFileIOException whose only constructor takes both a message and the write failure that
 * reported no room left.
 */
package com.renrilin.io;

/**
 * Thrown when a write fails because the file system has no room left for the data file.
 */
public class DataFileTooLargeException extends DataFileIOException {

    private static final long serialVersionUID = 1L;

    public DataFileTooLargeException(String message, Throwable cause) {
        super(message, cause);
    }
}
