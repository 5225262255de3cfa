/*
 * Secure identifier message carrying a PeerLocation, a reflector Location and an optional target
 * PeerLocation. getRemoteId returns the serialVersionUID, so that constant doubles as the message
 * type id.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.Location;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.PeerLocation;

public class IdentifierMessage2 extends PeerLocationMessage2 implements IIdentifierMessage, ISecureMessage {
    private static final long serialVersionUID = 5188509037564277290L;
    private Location reflectorAddress;
    /**
     * Null unless the three-argument constructor or setTargetLocation supplied it, so receivers
     * must handle its absence.
     */
    private PeerLocation targetLocation;
    
    public IdentifierMessage2 () {
    }
    
    public IdentifierMessage2 (PeerLocation location, Location reflectorAddress) {
        super(location);
        this.reflectorAddress = reflectorAddress;
    }
    
    public IdentifierMessage2 (PeerLocation location, Location reflectorAddress, PeerLocation targetLocation) {
        // Chains to the two-argument constructor so location and reflector are set the same way in
        // both.
        this(location, reflectorAddress);
        this.targetLocation = targetLocation;
    }

    public Location getReflectorAddress() {
        return reflectorAddress;
    }
    
    public void setReflectorAddress(Location reflectorAddress) {
        this.reflectorAddress = reflectorAddress;
    }

    public PeerLocation getTargetLocation() {
        return targetLocation;
    }
    
    public void setTargetLocation(PeerLocation targetLocation) {
        this.targetLocation = targetLocation;
    }
    
    public long getRemoteId() {
        return serialVersionUID;
    }
}
