/*
 * Locator message carrying one peer id through PeerIdMessage; getRemoteId returns its
 * serialVersionUID, so that constant identifies the type.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.security.ISecureMessage;

public final class FindPeerMessage extends PeerIdMessage implements ISecureMessage, ILocatorMessage 
{
    private static final long serialVersionUID = 2417741088589106572L;

    public FindPeerMessage() {
    }
    
    public FindPeerMessage (long peerId) {
        super(peerId);
    }
    
    public long getRemoteId() {
        return serialVersionUID;
    }

}
