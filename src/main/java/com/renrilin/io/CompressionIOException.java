/*
 * A checked IOException for failures while compressing or decompressing data, built from a message
 * and optionally the underlying cause.
 */
package com.renrilin.io;

import java.io.IOException;

/**
 * An I/O failure while compressing or decompressing data.
 */
public class CompressionIOException extends IOException {

    private static final long serialVersionUID = 1L;

    public CompressionIOException(String message) {
        super(message);
    }

    public CompressionIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
