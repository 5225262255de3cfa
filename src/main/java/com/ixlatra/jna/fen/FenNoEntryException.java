package com.ixlatra.jna.fen;

/**
 * File Event Notification (FEN) Exception for a path that does not exist.
 */
public class FenNoEntryException extends FenException {
    /**
     * Thrown by FenContext.watch when port_associate fails with ENOENT.
     */
    public FenNoEntryException(String msg) {
        super(msg);
    }

    public FenNoEntryException(String msg, Throwable t) {
        super(msg, t);
    }
}
