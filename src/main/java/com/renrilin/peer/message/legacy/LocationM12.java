/*
 * Serializable address and port, copied from any ILocation when constructed; later changes to that
 * source do not reach the copy.
 */
package com.renrilin.peer.message.legacy;

import com.renrilin.messaging.ILocation;

import java.io.Serializable;

/**
 * Address and port in the form older peers send in their identifier handshake.
 */
public class LocationM12 implements ILocation, Serializable {

    private static final long serialVersionUID = -879209325169010293L;

    private String address;
    private int port;

    /**
     * This constructor leaves the address null and the port 0.
     */
    public LocationM12() {
    }

    public LocationM12(ILocation location) {
        this.address = location.getAddress();
        this.port = location.getPort();
    }

    public String getAddress() {
        return this.address;
    }

    public int getPort() {
        return this.port;
    }

    public String getFullAddress() {
        return this.address != null ? this.address + ":" + this.port : null;
    }

    @Override
    public String toString() {
        return getFullAddress();
    }
}
