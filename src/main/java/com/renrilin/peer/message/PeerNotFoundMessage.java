/*
 * Locator message carrying one peer id; unlike FindPeerMessage, it is not marked ISecureMessage.
 */
package com.renrilin.peer.message;

public final class PeerNotFoundMessage extends PeerIdMessage implements ILocatorMessage 
{
    private static final long serialVersionUID = -6274044050453578628L;

    public PeerNotFoundMessage() {
    }

    public PeerNotFoundMessage(long peerId) {
        super(peerId);
    }

    public long getRemoteId()
    {
        return serialVersionUID;
    }

}
