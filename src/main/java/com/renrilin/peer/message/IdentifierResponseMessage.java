/*
 * The answer to an older peer's IdentifierMessage, carrying the responder's location, its
 * reflector address and a duplicate flag. The flag is set through setDuplicate after construction
 * and prints first in toString, ahead of the parent's text and the other fields.
 */
package com.renrilin.peer.message;

import com.renrilin.peer.message.legacy.LocationM12;
import com.renrilin.peer.message.legacy.PeerLocationM12;

/**
 * The answer to an older peer's IdentifierMessage.
 */
@Deprecated
public class IdentifierResponseMessage extends PeerMessage implements IIdentifierMessage {

    private static final long serialVersionUID = 7611914227246392028L;

    private PeerLocationM12 location;
    private LocationM12 reflectorAddress;
    /**
     * False unless setDuplicate sets it.
     */
    private boolean duplicate;

    public IdentifierResponseMessage() {
    }

    /**
     * The no-argument constructor instead leaves both location fields null.
     */
    public IdentifierResponseMessage(PeerLocationM12 location, LocationM12 reflectorAddress) {
        this.location = location;
        this.reflectorAddress = reflectorAddress;
    }

    /**
     * True when the receiver's session lost a tie-break with another session and is to be closed.
     */
    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return this.duplicate + ":" + super.toString() + this.location + ", reflector=" + this.reflectorAddress;
    }
}
