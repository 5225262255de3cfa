/*
 * Checked failure of IPeerAgent.tearDown on a session, carrying a message and the underlying
 * cause.
 */
package com.renrilin.peer.exception;

/**
 * A peer agent could not be torn down from a session.
 */
public class AgentTearDownException extends PeerException {

    private static final long serialVersionUID = -730034354081981905L;

    public AgentTearDownException(String message, Throwable cause) {
        super(message, cause);
    }
}
