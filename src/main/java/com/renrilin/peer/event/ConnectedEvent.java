/*
 * Event raised when a session to the remote peer is open, before the peers have identified each
 * other.
 */
package com.renrilin.peer.event;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

/**
 * A session to the remote peer is up (the peers are not yet identified to each other).
 */
public class ConnectedEvent extends PeerEvent {

    private static final long serialVersionUID = -5499141173731363650L;

    public ConnectedEvent(Peer source, RemotePeer targetPeer) {
        super(source, targetPeer);
    }
}
