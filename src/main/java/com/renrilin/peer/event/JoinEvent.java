/*
 * Event raised once the remote peer is identified and connected; PeerEventAdapter routes it to a
 * handler of its own.
 */
package com.renrilin.peer.event;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

/**
 * The remote peer is identified and connected: peer messages can be sent to it.
 */
public class JoinEvent extends PeerEvent {

    private static final long serialVersionUID = 6825578682718534051L;

    public JoinEvent(Peer source, RemotePeer targetPeer) {
        super(source, targetPeer);
    }
}
