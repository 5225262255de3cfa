package com.renrilin.peer.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.peer.RemotePeer;

/**
 * A message between peers: it knows the remote peer of the session it came through.
 */
public interface IPeerMessage extends IMessage {

    /**
     * The remote peer of the message's session, or null before the peer is known.
     */
    public RemotePeer getRemotePeer();

    /**
     * The guid of the remote peer, or -1 when it is not known.
     */
    public long getRemoteGuid();
}
