/*
 * Event raised as a connect attempt starts, recording the attempt count and showing it in
 * toString.
 */
package com.renrilin.peer.event;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

/**
 * A connect attempt to the remote peer starts.
 */
public class ConnectingEvent extends PeerEvent {

    private static final long serialVersionUID = 6982842743782311495L;

    private final int connectAttempts;

    /**
     * Unlike the other peer events, the count comes first here, ahead of the source and the
     * target.
     */
    public ConnectingEvent(int connectAttempts, Peer source, RemotePeer targetPeer) {
        super(source, targetPeer);
        this.connectAttempts = connectAttempts;
    }

    @Override
    public String toString() {
        return super.toString() + " attempts=" + this.connectAttempts;
    }
}
