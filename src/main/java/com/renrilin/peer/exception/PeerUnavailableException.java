/*
 * Thrown when sending to a remote peer that has no open session; the message text is fixed.
 */
package com.renrilin.peer.exception;

/**
 * The remote peer has no open session, so nothing can be sent to it.
 */
public class PeerUnavailableException extends PeerException {

    private static final long serialVersionUID = -9208466476825635140L;

    public PeerUnavailableException() {
        super("Remote peer is not connected");
    }
}
