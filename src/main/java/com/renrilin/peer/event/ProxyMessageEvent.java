/*
 * Event a super peer raises for a message proxied to its joined peer; the target is the message's
 * remote peer, and toString appends the message.
 */
package com.renrilin.peer.event;

import com.renrilin.peer.SuperPeer;
import com.renrilin.peer.message.PeerProxyMessage;

/**
 * A super peer received a message proxied to its joined peer.
 */
public class ProxyMessageEvent extends PeerEvent {

    private static final long serialVersionUID = 3880454427670960092L;

    /**
     * Transient, so the message is dropped when the event is serialized.
     */
    private final transient PeerProxyMessage message;

    public ProxyMessageEvent(SuperPeer source, PeerProxyMessage message) {
        super(source, message.getRemotePeer());
        this.message = message;
    }

    @Override
    public String toString() {
        return super.toString() + " " + this.message;
    }
}
