/*
 * Models a messaging peer's endpoint as a host string and a port, built from parts or parsed from
 * "host:port" text by setAddress. Equality, ordering and hashing all work on the "address:port"
 * text from getFullAddress, so the timeout never affects them.
 */
package com.renrilin.messaging;

import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.Locale;

/**
 * Represents the location of a messaging peer as an address and a port.
 * 
 * Optionally, a location can be assigned a timeout.
 */
public class Location implements ILocation, Serializable, Comparable<ILocation>
{
	private static final long serialVersionUID = -1L;
    public static final String ALL_IPS = "0.0.0.0";
    public static final String LOCALHOST = "127.0.0.1";
	public static final char SEP = ':';

    private String address;
    private int port;
    private int timeout;

    public Location()
    {
    }

    /**
     * A bare host leaves the port at 0, while "host:port" sets both fields.
     */
    public Location(String hostPort)
    {
    	this.setAddress(hostPort);
    }
    
    public Location(ILocation other)
    {
    	this(other.getAddress(), other.getPort());
    }

    /**
     * Takes the numeric IP text rather than the host name.
     */
    public Location(InetSocketAddress addy)
    {
        this(addy.getAddress().getHostAddress(), addy.getPort());
    }

    public Location(String address, int port)
    {
    	this.setAddress(address);
    	this.setPort(port);
    }
    
    /**
     * Appends the default port only when the host has none: ensurePort("db", 5432) parses to port
     * 0 and returns "db:5432", while "db:6000" comes back unchanged.
     */
    public static String ensurePort(String host, int port)
    {
    	String hostAndPort = host;
    	Location location = new Location(host);
    	if(location.getPort() <= 0)
    	{
    		location.setPort(port);
    		hostAndPort = location.getFullAddress();
    	}
    	return hostAndPort;
    }
    
    /**
     * Returns null when there is no address; toString returns that null and compareTo passes it on
     * to LangUtils.compare.
     */
    public String getFullAddress() 
    {
        if(LangUtils.hasValue(this.address))
        {
            return this.address + SEP + this.port;
        }
        return null;
    }

    public String getAddress()
    {
        return this.address;
    }

    public void setAddress(String address)
    {
        if(!LangUtils.hasValue(address))
        {
            this.address = null;
            return;
        }
        // Accepts "host:port" and splits it into address and port
        if(address.indexOf(SEP) >= 0 && address.indexOf(SEP) == address.lastIndexOf(SEP))
        {
            String arr[] = address.split("[" + SEP + "]");
            if(arr.length > 0)
            {
            	if (LangUtils.hasValue(arr[0])) {
            		this.address = arr[0];
            	}
                if(arr.length > 1 && LangUtils.hasValue(arr[1]))
                {
                    this.port = Integer.parseInt(arr[1]);
                }
            }
        }
        else
        {
            // With no colon, or several as in an IPv6 literal, the whole text is stored and the
            // port is left untouched.
            this.address = address;
        }
    }

    public int getPort()
    {
        return this.port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

	public int getTimeout()
	{
		return this.timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

    @Override
    public String toString()
    {
        return this.getFullAddress();
    }

    public boolean equals(ILocation location)
    {
        return this.compareTo(location) == 0;
    }

    public int compareTo(ILocation l)
    {
        String st1 = this.getFullAddress();
        String st2 = l.getFullAddress();
        int cmp = LangUtils.compare(st1, st2, false);
        return cmp;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof ILocation)
        {
            return this.equals((ILocation) obj);
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode()
    {
        // Lower-cased in the root locale so the hash does not vary with the default locale.
        String full = this.getFullAddress();
        return full == null ? 0 : full.toLowerCase(Locale.ROOT).hashCode();
    }

    public boolean isFullAddressValid()
    {
        // A port of 0, from an address given without a port, fails the 1 to 65535 range.
        boolean valid = LangUtils.hasValue(this.address)
            && this.port > 0
            && this.port <= 65535;
        return valid;
    }

    /**
     * Parses the full address into a location.
     * 
     * @param fullAddress
     * @return Returns null when the fullAddress is not valid.
     */
    public static Location getValidLocation(String fullAddress)
    {
    	// For example "host:80" yields a location, while "host" or "host:0" yields null.
    	Location location = null;
    	if(LangUtils.hasValue(fullAddress))
    	{
    		Location tmp = new Location(fullAddress);
	    	if(tmp.isFullAddressValid())
	    	{
	    		location = tmp;
	    	}
    	}
    	return location;
    }
}
