/*
 * Base of the peer-layer events: it holds the remote peer the event concerns and prints as the
 * class's simple name with that peer in brackets.
 */
package com.renrilin.peer.event;

import com.renrilin.event.Event;
import com.renrilin.peer.RemotePeer;

/**
 * An event of the peer layer about one remote peer, published by a Peer.
 */
public class PeerEvent extends Event {

    private static final long serialVersionUID = 3059441356962745061L;

    /**
     * Transient, so a deserialized event has a null target.
     */
    private final transient RemotePeer targetPeer;

    public PeerEvent(Object source, RemotePeer targetPeer) {
        super(source);
        this.targetPeer = targetPeer;
    }

    /**
     * The remote peer the event is about; may be null.
     */
    public RemotePeer getTargetPeer() {
        return this.targetPeer;
    }

    @Override
    public String toString() {
        // Example: a JoinEvent for peer p prints JoinEvent[p], using p's own toString.
        return getClass().getSimpleName() + "[" + this.targetPeer + "]";
    }
}
