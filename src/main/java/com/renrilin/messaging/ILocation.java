/*
 * Where a messaging peer can be reached, as an address and port.
 */
package com.renrilin.messaging;

/**
 * Address and port of a messaging end point.
 */
public interface ILocation
{
    public String getAddress();

    public int getPort();

    /**
     * "address:port", or null when there is no address.
     */
    public String getFullAddress();
}
