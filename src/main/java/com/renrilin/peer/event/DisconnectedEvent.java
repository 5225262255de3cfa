/*
 * Event raised when the session to a remote peer ends, carrying that session so that listeners can
 * tell which one closed.
 */
package com.renrilin.peer.event;

import com.renrilin.messaging.Session;
import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

/**
 * The session to the remote peer ended.
 */
public class DisconnectedEvent extends PeerEvent {

    private static final long serialVersionUID = -4806624492256978176L;

    /**
     * Transient, so getSession returns null on a deserialized event.
     */
    private final transient Session session;

    public DisconnectedEvent(Peer source, RemotePeer targetPeer, Session session) {
        super(source, targetPeer);
        this.session = session;
    }

    /**
     * The session that ended.
     */
    public Session getSession() {
        return this.session;
    }
}
