/*
 * Checked failure of IPeerAgent.startUp on a session, carrying a message and the underlying cause.
 */
package com.renrilin.peer.exception;

/**
 * A peer agent could not start on a session.
 */
public class AgentStartUpException extends PeerException {

    private static final long serialVersionUID = -3109845423871315204L;

    public AgentStartUpException(String message, Throwable cause) {
        super(message, cause);
    }
}
