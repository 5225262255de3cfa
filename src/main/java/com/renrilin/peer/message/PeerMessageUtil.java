package com.renrilin.peer.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Session;
import com.renrilin.peer.RemotePeer;

/**
 * Finds the remote peer of a message: a RemotePeer puts itself in its session under "REMOTE_PEER".
 */
public final class PeerMessageUtil {

    public static final String REMOTE_PEER = "REMOTE_PEER";

    private PeerMessageUtil() {
    }

    public static RemotePeer getRemotePeer(IMessage message) {
        Session session = message.getSession();
        return session != null ? (RemotePeer) session.get(REMOTE_PEER) : null;
    }

    public static long getRemoteGuid(RemotePeer remotePeer) {
        return remotePeer != null ? remotePeer.getGuid() : -1;
    }
}
