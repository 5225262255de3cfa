/*
 * Wraps a ConnectionDiscoveryStatus in a PeerEvent. The constructor hands the source peer and the
 * server peer to the base event and keeps the status, which listeners read with getStatus.
 * toString appends the status to the base event text.
 */
package com.ixlatra.common.net;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.event.PeerEvent;

/**
 * The connection discovery of this computer changed its status; the target peer is the server
 * peer the test runs against.
 */
public class ConnectionDiscoveryStatusEvent extends PeerEvent {

    private static final long serialVersionUID = -3985596165585889990L;

    private final ConnectionDiscoveryStatus status;

    public ConnectionDiscoveryStatusEvent(Peer source, RemotePeer serverPeer, ConnectionDiscoveryStatus status) {
        super(source, serverPeer);
        this.status = status;
    }

    public ConnectionDiscoveryStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return super.toString() + "[" + status + "]";
    }
}
