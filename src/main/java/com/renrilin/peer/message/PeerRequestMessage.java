package com.renrilin.peer.message;

import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.peer.RemotePeer;

/**
 * Base of the request messages between peers; the answer is a PeerResponseMessage.
 */
public abstract class PeerRequestMessage extends RequestMessage implements IPeerMessage {

    private static final long serialVersionUID = 5745216170880809293L;

    public RemotePeer getRemotePeer() {
        return PeerMessageUtil.getRemotePeer(this);
    }

    public long getRemoteGuid() {
        return PeerMessageUtil.getRemoteGuid(getRemotePeer());
    }
}
