/*
 * Event a super peer raises for a received broadcast message; its target peer is the message's
 * remote peer, and toString appends the message.
 */
package com.renrilin.peer.event;

import com.renrilin.peer.SuperPeer;
import com.renrilin.peer.message.PeerBroadcastMessage;

/**
 * A super peer received a message broadcast to the joined peers.
 */
public class BroadcastMessageEvent extends PeerEvent {

    private static final long serialVersionUID = -3995231415348199045L;

    /**
     * Transient, so the message is not serialized with the event.
     */
    private final transient PeerBroadcastMessage message;

    public BroadcastMessageEvent(SuperPeer source, PeerBroadcastMessage message) {
        // message must not be null, since its remote peer is read here.
        super(source, message.getRemotePeer());
        this.message = message;
    }

    @Override
    public String toString() {
        return super.toString() + " " + this.message;
    }
}
