package com.renrilin.messaging;

import com.renrilin.messaging.security.ISecurityProvider;

import java.io.IOException;
import java.util.Map;

/**
 * A service that opens, closes and tracks messaging sessions with other locations.
 * 
 * ISessionListener is used to hook into the session life-cycle events.
 */
public interface IMessageProvider 
{
    /**
     * Lifecycle hook for the provider as a whole; sessions are opened and closed through the
     * methods below.
     */
    public void start();
    
    public void stop();

    /**
     * Opens a local session.
     * 
     * @param sl
     *            The session listener for the local session.
     * @param location
     * @throws IOException
     */
    public void openLocalSession(ISessionListener sl, ILocation location) throws IOException;

    /**
     * Opens a new session to the given remote location.
     * 
     * @param sessionListener
     * @param location
     * @throws IOException
     */
    public Object openRemoteSession(ISessionListener sessionListener, ILocation location) throws IOException;

    /**
     * Variant that also passes a container map. Session.putAll accepts a map of this same type.
     */
    public Object openRemoteSession(ISessionListener sessionListener, ILocation location, Map<Object, Object> container) throws IOException;

    /**
     * @param sessionListener
     * @param location
     * @param local
     * @param container
     * @throws IOException
     */
    public Object openRemoteSession(ISessionListener sessionListener, ILocation location, ILocation local, Map<Object, Object> container) throws IOException;

    /**
     * Closes the given session.
     * 
     * @param session
     */
    public void closeSession(Session session);
    /**
     * Session.close() calls closeSession on its provider, not this method, and only on the first
     * close.
     */
    public void removeSession(Session session);

    public void closeLocal(ILocation location);

    public void setSecurityProvider(ISecurityProvider securityProvider);

    public ISecurityProvider getSecurityProvider();

    /**
     * Inbound and outbound buffer sizes are set separately, but only the inbound size can be read
     * back.
     */
    public int getInboundMessageBufferSize();

    public void setInboundMessageBufferSize(int size);

    public void setOutboundMessageBufferSize(int size);
}
