/*
 * Event for one failed connect attempt, holding the exception that caused it and showing it in
 * toString.
 */
package com.renrilin.peer.event;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

/**
 * A connect attempt to the remote peer failed.
 */
public class ConnectFailedEvent extends PeerEvent {

    private static final long serialVersionUID = -6812913783133422545L;

    /**
     * Not transient, so the cause is serialized along with the event.
     */
    private final Exception cause;

    public ConnectFailedEvent(Peer source, RemotePeer targetPeer, Exception cause) {
        super(source, targetPeer);
        this.cause = cause;
    }

    @Override
    public String toString() {
        return super.toString() + " cause=" + this.cause;
    }
}
