package com.renrilin.peer.message.legacy;

import com.renrilin.messaging.ILocation;

/**
 * A peer's guid, address and port in the form older peers send in their identifier handshake.
 */
public class PeerLocationM12 extends LocationM12 {

    private static final long serialVersionUID = 3517744338369331089L;

    private long peerId;

    public PeerLocationM12() {
    }

    public PeerLocationM12(long peerId, ILocation location) {
        super(location);
        this.peerId = peerId;
    }

    public long getPeerId() {
        return this.peerId;
    }

    @Override
    public String toString() {
        return "[" + this.peerId + "@" + getFullAddress() + "]";
    }
}
