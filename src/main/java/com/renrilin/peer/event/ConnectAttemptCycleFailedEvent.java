/*
 * Event raised when every connect attempt to a remote peer in one cycle has failed; it carries
 * only the source peer and the target.
 */
package com.renrilin.peer.event;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

/**
 * Every connect attempt to the remote peer in the current cycle failed.
 */
public class ConnectAttemptCycleFailedEvent extends PeerEvent {

    private static final long serialVersionUID = -7055138479765515281L;

    public ConnectAttemptCycleFailedEvent(Peer source, RemotePeer targetPeer) {
        super(source, targetPeer);
    }
}
