/*
 * Checked failure raised when a remote peer is asked to move to a connect state that its current
 * state does not allow; it holds only a message.
 */
package com.renrilin.peer.exception;

/**
 * A remote peer was asked to move to a connect state it cannot take from its current one.
 */
public class InvalidConnectStateException extends PeerException {

    private static final long serialVersionUID = 868432490674253308L;

    public InvalidConnectStateException(String message) {
        super(message);
    }
}
