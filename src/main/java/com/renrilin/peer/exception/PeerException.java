/*
 * Checked base of all the peer-layer exceptions, with constructors for a message, a message with a
 * cause, or a cause alone.
 */
package com.renrilin.peer.exception;

/**
 * A failure in the peer layer.
 */
public class PeerException extends Exception {

    private static final long serialVersionUID = 1457910999327572401L;

    public PeerException(String message) {
        super(message);
    }

    public PeerException(String message, Throwable cause) {
        super(message, cause);
    }

    public PeerException(Throwable cause) {
        super(cause);
    }
}
