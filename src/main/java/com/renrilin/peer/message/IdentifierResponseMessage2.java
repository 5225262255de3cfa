/*
 * Secure identifier reply carrying a PeerLocation, a reflector Location and a duplicate flag; its
 * serialVersionUID doubles as its remote id, so changing that constant changes how the type is
 * identified.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.Location;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.PeerLocation;

public class IdentifierResponseMessage2 extends PeerLocationMessage2 implements ISecureMessage, IIdentifierMessage
{
    private static final long serialVersionUID = -4062795405846676825L;
    private Location reflectorAddress;
    /**
     * False unless setDuplicate is called; no constructor sets it.
     */
    private boolean isDuplicate = false;
    
    public IdentifierResponseMessage2 () {
    }
    
    public IdentifierResponseMessage2 (PeerLocation location, Location reflectorAddress) {
        super(location);
        this.reflectorAddress = reflectorAddress;
    }
    
    public Location getReflectorAddress() {
        return reflectorAddress;
    }

    public void setReflectorAddress(Location reflectorAddress) {
        this.reflectorAddress = reflectorAddress;
    }

    public boolean isDuplicate() {
        return isDuplicate;
    }

    public void setDuplicate(boolean isDuplicate) {
        this.isDuplicate = isDuplicate;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
    
    @Override
    public String toString() {
        // The flag comes first, as "true:" or "false:", followed by the base description.
        return this.isDuplicate + ":" + super.toString();
    }
}
