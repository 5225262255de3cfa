package com.ixlatra.jna.fen;

/**
 * File Event Notification (FEN) Exception for a timeout while waiting for an event.
 */
public class FenTimeoutException extends FenException {
    /**
     * Thrown by FenContext.get when port_get reports ETIME. getAll returns an empty list instead.
     */
    public FenTimeoutException(String msg) {
        super(msg);
    }

    public FenTimeoutException(String msg, Throwable t) {
        super(msg, t);
    }
}
