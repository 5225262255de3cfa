package com.renrilin.io;

/**
 * Thrown by a {@link ReadBuffer} when the bytes asked for cannot be read from its source (the file failed, or shrank
 * while being read). Unchecked, like the buffer exceptions of {@link java.nio.ByteBuffer}.
 */
public class ReadBufferException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ReadBufferException(String message) {
        super(message);
    }

    public ReadBufferException(String message, Throwable cause) {
        super(message, cause);
    }
}
