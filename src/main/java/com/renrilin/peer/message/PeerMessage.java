/*
 * Base for one-way peer messages; both remote lookups go through PeerMessageUtil, which reads the
 * RemotePeer stored in the message's session.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.Message;
import com.renrilin.peer.RemotePeer;

/**
 * Base of the messages between peers.
 */
public abstract class PeerMessage extends Message implements IPeerMessage {

    private static final long serialVersionUID = -5820813447260379715L;

    public RemotePeer getRemotePeer() {
        return PeerMessageUtil.getRemotePeer(this);
    }

    /**
     * The peer is looked up again on every call and never cached.
     */
    public long getRemoteGuid() {
        return PeerMessageUtil.getRemoteGuid(getRemotePeer());
    }
}
