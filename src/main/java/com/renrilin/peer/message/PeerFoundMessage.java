/*
 * Locator reply carrying a found peer's PeerLocation; a SuperPeer sends it inside a
 * PeerRelayMessage addressed to the peer that asked.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.PeerLocation;

public final class PeerFoundMessage extends PeerLocationMessage2 implements ISecureMessage, ILocatorMessage 
{

    private static final long serialVersionUID = -7081374652037568676L;
    
    public PeerFoundMessage() {
    }

    public PeerFoundMessage(PeerLocation location) {
        super(location);
    }

    public long getRemoteId()
    {
        return serialVersionUID;
    }

}
