/*
 * Adds a peer id, a host flag and a last-activity time to a messaging Location. PeerGroup keys
 * remote peers by the id and uses the host flag to choose its log level.
 */
package com.renrilin.peer;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;

import java.io.Serializable;
import java.util.Date;

/**
 * Provides the address and id (guid) of a peer.
 */
public class PeerLocation extends Location implements Serializable
{

    private static final long serialVersionUID = -1l;

    private long peerId;
    private boolean host;

    /**
     * Set when the object is built; the copy constructor gets a fresh time rather than the
     * source's.
     */
    private Date lastActivity = new Date();

    public PeerLocation() {
    }

    /**
     * Takes address and port from any ILocation; host stays false.
     */
    public PeerLocation(long peerId, ILocation location) {
        super(location.getAddress(), location.getPort());
        this.peerId = peerId;
    }

    public PeerLocation(PeerLocation copy) {
        this(copy.peerId, copy.getAddress(), copy.getPort(), copy.host);
    }

    public PeerLocation(long peerId, String address, int port) {
        this(peerId, address, port, false);
    }

    public PeerLocation(long peerId, String address, int port, boolean host) {
        super(address, port);
        this.peerId = peerId;
        this.host = host;
    }

    public void setPeerId(long peerId) {
        this.peerId = peerId;
    }

    public long getPeerId() {
        return peerId;
    }

    public Date getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(Date lastActivity) {
        this.lastActivity = lastActivity;
    }

    public boolean isHost() {
        return host;
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    @Override
    public String toString() {
        // Example: id 42 on a host gives "[42@", then getFullAddress(), then "(host)]".
        return "[" + peerId + "@" + getFullAddress() + (host ? "(host)" : "") + "]";
    }
}
