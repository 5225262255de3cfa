/*
 * Maps each kind to a fixed byte id from 0 to 4, and back: id gives the byte, and fromId scans the
 * constants for it.
 */
package com.ixlatra.common.net;

/**
 * How the external port found by the connection discovery is reached. The id is the byte written
 * in the discovery messages.
 */
public enum ConnectionDiscoveryType {
    Unknown((byte) 0), Listen((byte) 1), UPnP((byte) 2), NatPMP((byte) 3), NatTraversal((byte) 4);

    private final byte id;

    private ConnectionDiscoveryType(byte id) {
        this.id = id;
    }

    public byte id() {
        return id;
    }

    /**
     * An unknown id gives Unknown.
     */
    public static ConnectionDiscoveryType fromId(byte id) {
        // Linear scan of values(). For example, fromId((byte) 2) gives UPnP, while fromId((byte)
        // 9) matches nothing and gives Unknown.
        for (ConnectionDiscoveryType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return Unknown;
    }
}
