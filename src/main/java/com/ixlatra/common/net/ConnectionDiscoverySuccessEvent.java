/*
 * Reports a successful discovery as a PeerEvent. The remote peer goes to the base event, while the
 * address, external port and discovery type are kept in final fields set only here. toString adds
 * all three to the base event text.
 */
package com.ixlatra.common.net;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.event.PeerEvent;

/**
 * The remote peer (the target peer) can be reached from outside at the address the success
 * message came from and the external port it tested.
 */
public class ConnectionDiscoverySuccessEvent extends PeerEvent {

    private static final long serialVersionUID = -2266397661988175469L;

    private final String remoteAddress;
    private final int externalPort;
    private final ConnectionDiscoveryType type;

    public ConnectionDiscoverySuccessEvent(Peer source, RemotePeer remotePeer, String remoteAddress,
            int externalPort, ConnectionDiscoveryType type) {
        super(source, remotePeer);
        this.remoteAddress = remoteAddress;
        this.externalPort = externalPort;
        this.type = type;
    }

    @Override
    public String toString() {
        return super.toString() + "[remoteAddress=" + remoteAddress + ", externalPort=" + externalPort + ", type="
                + type + "]";
    }
}
