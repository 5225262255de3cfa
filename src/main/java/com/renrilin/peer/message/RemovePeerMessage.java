/*
 * Peer id message; its remote id is its serialVersionUID.
 */
package com.renrilin.peer.message;

public final class RemovePeerMessage extends PeerIdMessage
{
    private static final long serialVersionUID = 101;

    public long getRemoteId()
    {
        return serialVersionUID;
    }
}
