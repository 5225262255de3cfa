/*
 * NATInviteMessage subtype with the same fields and 30-byte layout; only its serialVersionUID,
 * returned as its remote id, differs.
 */
package com.renrilin.peer.message;

import com.renrilin.peer.PeerLocation;

public class NATCallbackMessage extends NATInviteMessage
{
    private static final long serialVersionUID = 9438095076034310L;

    public NATCallbackMessage() {
    }

    public NATCallbackMessage(long natId, long targetPeerId, PeerLocation ipl) {
        super(natId, targetPeerId, ipl);
    }

    @Override
    public long getRemoteId()
    {
        return serialVersionUID;
    }

}
