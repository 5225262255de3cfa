/*
 * The handshake request of older peers, carrying its own location, a reflector address and the
 * location it targets, all of legacy types. No code here assigns the fields; the class only reads
 * them, and toString joins them after the parent's text.
 */
package com.renrilin.peer.message;

import com.renrilin.peer.message.legacy.LocationM12;
import com.renrilin.peer.message.legacy.PeerLocationM12;

/**
 * The identifier handshake request of older peers; newer peers send IdentifierMessage2.
 */
@Deprecated
public class IdentifierMessage extends PeerMessage implements IIdentifierMessage {

    private static final long serialVersionUID = 2531829279509402403L;

    private PeerLocationM12 location;
    private LocationM12 reflectorAddress;
    private PeerLocationM12 targetLocation;

    /**
     * The no-argument constructor leaves every field null.
     */
    public IdentifierMessage() {
    }

    public PeerLocationM12 getLocation() {
        return this.location;
    }

    public LocationM12 getReflectorAddress() {
        return this.reflectorAddress;
    }

    public PeerLocationM12 getTargetLocation() {
        return this.targetLocation;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Nothing separates super.toString() from the location, so the two print run together.
        return super.toString() + this.location + ", reflector=" + this.reflectorAddress + ", target=" + this.targetLocation;
    }
}
