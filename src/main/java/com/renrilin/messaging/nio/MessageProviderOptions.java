/*
 * Mutable settings for building a message provider: callers set the public fields directly, and
 * toString renders them for logging. Defaults are one worker, buffer sizes of -1, security on,
 * TrafficClass.NORMAL and every other flag off.
 */
package com.renrilin.messaging.nio;

import com.renrilin.net.TrafficClass;

/**
 * Options for creating a new message provider.
 */
public class MessageProviderOptions
{
    public String name;
    public int numWorkers = 1;
    public int socketSendBufferSize = -1;
    public int socketReceiveBufferSize = -1;
    public boolean securityEnabled = true;
    public TrafficClass trafficClass = TrafficClass.NORMAL;
    public boolean tcpNoDelay = false;
    public boolean watchNetworkInterfaces = false;
    public boolean discardMessages = false;
    
    @Override
    public String toString()
    {
        // Builds one bracketed line of name = value pairs; an unconfigured instance starts
        // MessageProviderOptions[name = null, numWorkers = 1, socketSendBufferSize = -1, and so
        // on.
        StringBuilder b = new StringBuilder();
        b.append("MessageProviderOptions[");
        b.append("name = ").append(name);
        b.append(", numWorkers = ").append(numWorkers);
        b.append(", socketSendBufferSize = ").append(socketSendBufferSize);
        b.append(", socketReceiveBufferSize = ").append(socketReceiveBufferSize);
        b.append(", securityEnabled = ").append(securityEnabled);
        b.append(", trafficClass = ").append(trafficClass);
        b.append(", tcpNoDelay = ").append(tcpNoDelay);
        b.append(", watchNetworkInterfaces = ").append(watchNetworkInterfaces);
        b.append("]");
        return b.toString();
    }
}
