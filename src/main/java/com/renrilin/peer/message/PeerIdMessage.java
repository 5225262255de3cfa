package com.renrilin.peer.message;

/**
 * A peer message about one peer, named by its guid.
 */
public abstract class PeerIdMessage extends PeerMessage {

    private static final long serialVersionUID = 2515329199605147211L;

    private long peerId;

    public PeerIdMessage() {
    }

    public PeerIdMessage(long peerId) {
        this.peerId = peerId;
    }

    public long getPeerId() {
        return this.peerId;
    }

    @Override
    public String toString() {
        return super.toString() + "peerId=" + this.peerId;
    }
}
