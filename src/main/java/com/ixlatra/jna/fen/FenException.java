package com.ixlatra.jna.fen;

/**
 * Base class for File Event Notification (FEN) Exceptions.
 */
public class FenException extends Exception {
    /**
     * Checked base type. FenNoEntryException and FenTimeoutException extend it, so catch those
     * first.
     */
    public FenException(String msg) {
        super(msg);
    }

    public FenException(String msg, Throwable t) {
        super(msg, t);
    }
}
