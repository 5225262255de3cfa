/*
 * Connects two in-process endpoints as a pair of Session objects whose messages pass between
 * threads of the same JVM. A single listener is first registered with openLocalSession; each later
 * openRemoteSession call builds a fresh pair of sessions, one for that registered listener and one
 * for the caller's listener, and cross-wires their DirectMessageSender instances so that what one
 * side sends, the other side receives. closeLocal clears the registered listener, after which
 * openRemoteSession fails until openLocalSession is called again. Buffer sizes and the security
 * provider are not used, and their setters and the buffer-size getter throw
 * UnsupportedOperationException.
 */
package com.renrilin.messaging.direct;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.utils.UniqueId;

import java.io.IOException;
import java.util.Map;

/**
 * DirectMessageProvider provides a single-VM, direct means of messaging.
 * Sessions are identified by UniqueId values, and messages are handed over
 * inside the JVM without marshalling. But, the semantics of sessions are preserved.
 */
public class DirectMessageProvider implements IMessageProvider
{
    // sessionListener to handle new connections from local sessions
    private ISessionListener localSessionListener;

    public DirectMessageProvider()
    {
    }

    public void setSecurityProvider(ISecurityProvider sp)
    {
        // not needed
        throw new UnsupportedOperationException("DirectMessageProvider does not support setSecurityProvider()!");
    }

    /**
     * Always returns null; no provider can be stored, since setSecurityProvider throws.
     */
    public ISecurityProvider getSecurityProvider()
    {
        // not needed
        return null;
    }

    @Override
    public int getInboundMessageBufferSize()
    {
        // not needed
        throw new UnsupportedOperationException("DirectMessageProvider does not support getInboundMessageBufferSize()!");
    }

    public void setInboundMessageBufferSize(int inboundMessageBufferSize)
    {
        // not needed
        throw new UnsupportedOperationException("DirectMessageProvider does not support setInboundMessageBufferSize()!");
    }

    public void setOutboundMessageBufferSize(int outboundMessageBufferSize)
    {
        // not needed
        throw new UnsupportedOperationException("DirectMessageProvider does not support setOutboundMessageBufferSize()!");
    }

    public void setOutboundDequeueSize(int outboundDequeueSize)
    {
        // not needed
        throw new UnsupportedOperationException("DirectMessageProvider does not support setOutboundDequeueSize()!");
    }

    /**
     * Lifecycle calls do nothing here; receive threads are started per session pair, when
     * openRemoteSession wires the senders.
     */
    public void start() {}
    public void stop() {}

    /*
      * (non-Javadoc)
      *
      * @see com.renrilin.messaging.IMessageProvider#openLocalSession(com.renrilin.messaging.ISessionListener)
      */
    public synchronized void openLocalSession(ISessionListener listener) throws IOException
    {
        // A location has no meaning in-process, so both overloads end in the same single-listener
        // check.
        openLocalSession(listener, null);
    }

    /*
      * (non-Javadoc)
      *
      * @see com.renrilin.messaging.IMessageProvider#openLocalSession(com.renrilin.messaging.ISessionListener,
      *      com.renrilin.messaging.ILocation)
      */
    public synchronized void openLocalSession(ISessionListener listener, ILocation location) throws IOException
    {
        // Only one local listener may be held at a time; a second call throws IOException until
        // closeLocal resets the field to null. The method is synchronized so two concurrent
        // callers cannot both see null and both register.
        if (localSessionListener == null)
        {
            localSessionListener = listener;
        }
        else
        {
            throw new IOException("Local ISessionListener already exists! " + "localSessionListener=" +
                    localSessionListener + ", listener=" + listener);
        }
    }

    /*
      * (non-Javadoc)
      *
      * @see com.renrilin.messaging.IMessageProvider#openRemoteSession(com.renrilin.messaging.ISessionListener)
      */
    public Object openRemoteSession(ISessionListener listener) throws IOException
    {
        // Every overload fills the missing arguments with null and ends in the four-argument
        // version, which ignores location, bind location and session data.
        return openRemoteSession(listener, null);
    }

    public Object openRemoteSession(ISessionListener listener, ILocation location) throws IOException
    {
        return openRemoteSession(listener, location, null);
    }

    /*
      * (non-Javadoc)
      *
      * @see com.renrilin.messaging.IMessageProvider#openRemoteSession(com.renrilin.messaging.ISessionListener,
      *      com.renrilin.messaging.ILocation, java.util.Map)
      */
    public Object openRemoteSession(ISessionListener listener, ILocation location, Map<Object, Object> sessionData)
            throws IOException
    {
        return openRemoteSession(listener, location, null, sessionData);
    }

    /**
     * @see com.renrilin.messaging.IMessageProvider#openRemoteSession(com.renrilin.messaging.ISessionListener,
     *      com.renrilin.messaging.ILocation, com.renrilin.messaging.ILocation, java.util.Map)
     */
    public Object openRemoteSession(ISessionListener remoteListener, ILocation location, ILocation bindLocation,
                                    Map<Object, Object> sessionData)
            throws IOException
    {
        // Like a normal remote session, local and remote sessions need their own sessionListener instances.
        // The listener registered via openLocalSession plays the "local" side, and the caller's listener
        // plays the "remote" side, so both ends go through the same session run-path.
        if (localSessionListener == null)
        {
            // Fails when no listener has been registered by openLocalSession, or after closeLocal
            // cleared it.
            throw new IOException("Local ISessionListener MISSING when trying to open 'remote' session! "
                    + "remoteListener=" + remoteListener);
        }

        // Each side gets its own sender; a sender holds the session it delivers into, so the two
        // are wired crosswise below.
        final DirectMessageSender localSender = new DirectMessageSender();
        final DirectMessageSender remoteSender = new DirectMessageSender();
        Session localSession = newSession(localSender, localSessionListener);
        Session remoteSession = newSession(remoteSender, remoteListener);

        // Connect the two sessions.
        localSender.setSession(remoteSession);
        // Messages sent through the local session's sender are delivered to the remote session and
        // the other way round. Each setSession call also starts a daemon receive thread, so every
        // pairing starts two threads.
        remoteSender.setSession(localSession);

        // Notify both clients of their new session.
        localSessionListener.sessionCreated(localSession);
        remoteListener.sessionCreated(remoteSession);

        // All sessionCreated calls complete before any sessionReady call, so both listeners know
        // their session before either is told it is ready.
        localSessionListener.sessionReady(localSession);
        remoteListener.sessionReady(remoteSession);

        // The client creating the session gets a reference to the remote session.
        return remoteSession;
    }

    private final Session newSession(DirectMessageSender sender, ISessionListener listener)
    {
        // Each session gets a fresh UniqueId, is flagged as direct and is given this provider.
        Session session = new Session(UniqueId.generateId(), sender, listener);
        session.setDirect(true);
        session.setMessageProvider(this);
        return session;
    }

    /*
      * (non-Javadoc)
      *
      * @see com.renrilin.messaging.IMessageProvider#closeSession(com.renrilin.messaging.Session)
      */
    public void closeSession(Session session)
    {
        // Only the session's own listener is told; its paired session and the senders are not
        // touched here.
        ISessionListener listener = session.getSessionListener();
        if (listener != null)
        {
            listener.sessionEnded(session);
        }
    }

    /*
      * (non-Javadoc)
      *
      * @see com.renrilin.messaging.IMessageProvider#removeSession(com.renrilin.messaging.Session)
      */
    public void removeSession(Session session)
    {
        // nothing
    }

    /*
      * (non-Javadoc)
      *
      * @see com.renrilin.messaging.IMessageProvider#closeLocal(com.renrilin.messaging.ILocation)
      */
    public void closeLocal(ILocation location)
    {
        // The location is ignored. Clearing the listener makes later openRemoteSession calls fail
        // and lets openLocalSession register again; sessions already paired are left as they are.
        this.localSessionListener = null;
    }
}
