/*
 * Thrown when a peer is given an agent of a class it already has; it carries only a message.
 */
package com.renrilin.peer.exception;

/**
 * A peer already has an agent of the same class.
 */
public class AgentExistsException extends PeerException {

    private static final long serialVersionUID = 1603105021273612144L;

    public AgentExistsException(String message) {
        super(message);
    }
}
