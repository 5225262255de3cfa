/*
 * Abstract base for peer messages that carry one PeerLocation; the location is set only by the
 * constructor and is never changed afterwards.
 */
package com.renrilin.peer.message;

import com.renrilin.peer.PeerLocation;

/**
 * A peer message carrying a peer's location (guid, address and port).
 */
public abstract class PeerLocationMessage2 extends PeerMessage {

    private static final long serialVersionUID = 5322636207992155825L;

    private PeerLocation location;

    /**
     * This constructor leaves the location null, so getLocation returns null and toString appends
     * "null".
     */
    public PeerLocationMessage2() {
    }

    public PeerLocationMessage2(PeerLocation location) {
        this.location = location;
    }

    public PeerLocation getLocation() {
        return this.location;
    }

    @Override
    public String toString() {
        return super.toString() + this.location;
    }
}
