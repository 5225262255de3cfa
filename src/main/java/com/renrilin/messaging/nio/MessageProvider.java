/*
 * Runs message sessions over TCP and ties each one to its MessageConnection. The constructor
 * builds the socket Factory, the MessageQueue that runs the workers, and the SessionManager; start
 * and stop run and halt them. LocalHandler and RemoteHandler pass the factory's connected, ready
 * and disconnected callbacks to the provider's private methods of the same names. connected builds
 * the Session and sizes its buffers, ready starts key exchange or reports readiness, and
 * disconnected reports sessionEnded exactly once per connection. The connections set and the
 * listeners map are shared between these callbacks and stop, and each is guarded by its own
 * monitor.
 */
package com.renrilin.messaging.nio;

import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageFactory;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.security.DHBlowfishProvider;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.net.SocketFactory;
import com.renrilin.nio.ChannelFactory;
import com.renrilin.nio.net.Context;
import com.renrilin.nio.net.Factory;
import com.renrilin.nio.net.IConnection;
import com.renrilin.nio.net.IConnectionHandler;
import com.renrilin.utils.UniqueId;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Message provider over TCP sockets, run by the com.renrilin.nio engine.
 * 
 * openLocalSession listens on a location and makes an inbound (local) session for each accepted
 * socket; openRemoteSession connects to a location and makes an outbound session. Each session
 * sends through its MessageConnection, and received messages are handed to the session by the
 * provider's message workers. When security is enabled the sessions exchange keys first
 * (DHBlowfishProvider): sessionReady is called once that is done.
 */
public class MessageProvider implements IMessageProvider
{
    private static final Logger log = Logger.getLogger(MessageProvider.class.getName());

    /**
     * 1310720 bytes is 1280 KiB, or 1.25 MiB.
     */
    private static final int DEFAULT_INBOUND_MESSAGE_BUFFER_SIZE = 1310720;

    private final MessageProviderOptions options;
    private final Factory factory;
    private final MessageQueue queue;
    private final SessionManager sessionManager;
    /**
     * One factory serves every session, and it caches each message class's constructor.
     */
    private final IMessageFactory messageFactory = new DefaultMessageFactory();
    /**
     * Null means frames are never encrypted and sessions become ready as soon as reading starts.
     * MessageConnection asks for this value on every send and receive, so replacing it affects
     * sessions that are already open.
     */
    private ISecurityProvider securityProvider;

    private int inboundMessageBufferSize = DEFAULT_INBOUND_MESSAGE_BUFFER_SIZE;
    /**
     * -1 means not set. An outbound size of 0 or less keeps the connection's default, and
     * site-local sizes of 0 or less fall back to the general sizes.
     */
    private int outboundMessageBufferSize = -1;
    private int siteLocalInboundMessageBufferSize = -1;
    private int siteLocalOutboundMessageBufferSize = -1;

    /** Listen address -> handler of the local sessions opened on it. */
    private final Map<InetSocketAddress, LocalHandler> listeners = new HashMap<InetSocketAddress, LocalHandler>();
    /** Connections whose session is up. */
    private final Set<MessageConnection> connections = new HashSet<MessageConnection>();

    /**
     * Guarded by the provider's monitor.
     */
    private boolean started;

    public MessageProvider()
    {
        this(new MessageProviderOptions());
    }

    public MessageProvider(MessageProviderOptions options)
    {
        this.options = options;
        String name = options.name != null ? options.name : "MP";

        this.factory = new Factory(name);
        this.factory.setConnectionType(MessageConnection.class);
        ChannelFactory channelFactory = this.factory.getChannelFactory();
        channelFactory.setSocketSendBufferSize(options.socketSendBufferSize);
        channelFactory.setSocketReceiveBufferSize(options.socketReceiveBufferSize);
        channelFactory.setTrafficClass(options.trafficClass);
        channelFactory.setTcpNoDelay(options.tcpNoDelay);

        // At least one worker runs, even when numWorkers is 0 or negative.
        this.queue = new MessageQueue(name, Math.max(1, options.numWorkers));
        this.sessionManager = new SessionManager(this, options.watchNetworkInterfaces);

        if (options.securityEnabled)
        {
            this.securityProvider = new DHBlowfishProvider();
        }
    }

    // /////////////////////////////
    // Life-cycle
    // /////////////////////////////

    public synchronized void start()
    {
        // A second start does nothing.
        if (this.started)
        {
            return;
        }
        this.started = true;
        this.queue.start();
        this.factory.start();
        log.fine("MessageProvider started - " + this.options);
    }

    /**
     * Closes every session (their listeners hear sessionEnded), stops listening and stops the
     * threads.
     */
    public void stop()
    {
        List<MessageConnection> open;
        synchronized (this.connections)
        {
            // The set is copied under its lock because disconnected removes entries from it while
            // the loop runs.
            open = new ArrayList<MessageConnection>(this.connections);
        }
        for (MessageConnection mc : open)
        {
            this.factory.close(mc);
            // The factory's own disconnect callback for these connections then finds markEnded
            // already set, so no second sessionEnded is sent.
            disconnected(mc, null);
        }
        synchronized (this.listeners)
        {
            this.listeners.clear();
        }
        synchronized (this)
        {
            // The factory and the queue are stopped only when started, and only once for each
            // start.
            if (this.started)
            {
                this.started = false;
                this.factory.stop();
                this.queue.close();
            }
        }
        this.sessionManager.close();
        SystemOut.info(getClass(), "stop", "MessageProvider stopped. " + this);
    }

    // /////////////////////////////
    // Sessions
    // /////////////////////////////

    public void openLocalSession(ISessionListener listener, ILocation location) throws IOException
    {
        InetSocketAddress address = toAddress(location);
        LocalHandler handler = new LocalHandler(listener);
        // The map entry is added only after listen succeeds, so a failing listen leaves no entry
        // behind.
        this.factory.listen(handler, address);
        synchronized (this.listeners)
        {
            this.listeners.put(address, handler);
        }
        log.info("Listening on " + address + " - " + this.options.name);
    }

    public void closeLocal(ILocation location)
    {
        InetSocketAddress address = toAddress(location);
        synchronized (this.listeners)
        {
            this.listeners.remove(address);
        }
        this.factory.cancelListen(address);
    }

    public Object openRemoteSession(ISessionListener listener, ILocation location) throws IOException
    {
        return openRemoteSession(listener, location, null, null);
    }

    public Object openRemoteSession(ISessionListener listener, ILocation location, Map<Object, Object> container)
        throws IOException
    {
        return openRemoteSession(listener, location, null, container);
    }

    /**
     * Starts connecting and returns the connection (an IConnection, see
     * Factory.cancelConnect). The listener hears sessionCreated and sessionReady once connected,
     * or sessionEnded with the session's start exception set when the connect fails.
     */
    public Object openRemoteSession(ISessionListener listener, ILocation location, ILocation local,
        Map<Object, Object> container) throws IOException
    {
        if (location == null)
        {
            throw new IOException("No location to connect to");
        }
        // The remote address is built directly, so unlike toAddress there is no wildcard case for
        // the target.
        InetSocketAddress remote = new InetSocketAddress(location.getAddress(), location.getPort());
        InetSocketAddress bind = local != null ? toAddress(local) : null;
        RemoteHandler handler = new RemoteHandler(listener, location, container);
        if (log.isLoggable(Level.FINER))
        {
            log.finer("Connecting to " + remote + ", bind=" + bind + " - " + this.options.name);
        }
        // The returned value is the connection itself, which can be used to cancel the connect.
        return this.factory.connect(handler, remote, bind);
    }

    /**
     * Called by Session.close(): closes the session's socket; the listener then hears
     * sessionEnded.
     */
    public void closeSession(Session session)
    {
        IMessageSender sender = session.getMessageSender();
        if (sender instanceof MessageConnection)
        {
            MessageConnection mc = (MessageConnection) sender;
            this.factory.close(mc);
            // The listener is told right away, without waiting for the factory's callback;
            // markEnded keeps the report to one.
            disconnected(mc, null);
        }
    }

    public void removeSession(Session session)
    {
        this.sessionManager.removeSession(session);
        IMessageSender sender = session.getMessageSender();
        if (sender instanceof MessageConnection)
        {
            synchronized (this.connections)
            {
                this.connections.remove(sender);
            }
        }
    }

    /**
     * A connection is up: makes its session and tells the listener.
     */
    private void connected(IConnection connection, ISessionListener listener, boolean local,
        Map<Object, Object> container)
    {
        MessageConnection mc = (MessageConnection) connection;
        // Every session, local or remote, gets a fresh unique id.
        Session session = new Session(UniqueId.generateId(), mc, listener);
        session.setMessageProvider(this);
        session.setMessageFactory(this.messageFactory);
        session.setLocal(local);
        boolean siteLocal = false;
        SocketChannel channel = mc.getContext().getChannel();
        if (channel != null)
        {
            Socket socket = channel.socket();
            InetAddress remote = socket.getInetAddress();
            siteLocal = remote != null
                && (remote.isSiteLocalAddress() || remote.isLinkLocalAddress() || remote.isLoopbackAddress());
            if (socket.getLocalSocketAddress() instanceof InetSocketAddress)
            {
                session.setLocalLocation(new Location((InetSocketAddress) socket.getLocalSocketAddress()));
            }
            if (socket.getRemoteSocketAddress() instanceof InetSocketAddress)
            {
                session.setRemoteLocation(new Location((InetSocketAddress) socket.getRemoteSocketAddress()));
            }
        }
        if (container != null)
        {
            // The caller's container entries become the session's attributes before the listener
            // first sees it.
            session.putAll(container);
        }

        int inbound = (siteLocal && this.siteLocalInboundMessageBufferSize > 0) ? this.siteLocalInboundMessageBufferSize
            : this.inboundMessageBufferSize;
        int outbound = (siteLocal && this.siteLocalOutboundMessageBufferSize > 0) ? this.siteLocalOutboundMessageBufferSize
            : this.outboundMessageBufferSize;
        // The connection is given its sizes and session before it is registered and before the
        // listener hears of it, so sends made from sessionCreated already work.
        mc.init(this, inbound, outbound);
        mc.setSession(session);

        synchronized (this.connections)
        {
            this.connections.add(mc);
        }
        this.sessionManager.addSession(session);

        if (log.isLoggable(Level.FINE))
        {
            log.fine("Session created - " + session + ", " + this.options.name);
        }
        try
        {
            listener.sessionCreated(session);
            // The security provider sets up the session after the listener has seen
            // sessionCreated.
            if (this.securityProvider != null)
            {
                this.securityProvider.secureSessionCreated(session);
            }
        }
        catch (Throwable e)
        {
            log.log(Level.WARNING, "Exception creating session, closing it - " + session + ", " + e, e);
            session.close();
        }
    }

    /**
     * Reading is on: the session starts its key exchange, or is ready at once without security.
     */
    private void ready(IConnection connection, ISessionListener listener)
    {
        MessageConnection mc = (MessageConnection) connection;
        Session session = mc.getSession();
        // A session that was closed while being created, or that never got made, does not start.
        if (session == null || session.isClosed())
        {
            return;
        }
        try
        {
            // With security on, sessionReady is left to the key exchange rather than called here.
            if (this.securityProvider != null)
            {
                this.securityProvider.secureSessionStarted(session);
            }
            else
            {
                listener.sessionReady(session);
            }
        }
        catch (Throwable e)
        {
            log.log(Level.WARNING, "Exception starting session, closing it - " + session + ", " + e, e);
            session.close();
        }
    }

    /**
     * The connection is closed or never came up: the listener hears sessionEnded, once.
     * 
     * @param handler the remote handler of a connect that may have failed; null otherwise
     */
    private void disconnected(MessageConnection mc, RemoteHandler handler)
    {
        Session session = mc.getSession();
        // A local connection with no session never reached connected, so there is no listener to
        // tell.
        if (session == null && handler == null)
        {
            return;
        }
        if (!mc.markEnded())
        {
            return;
        }
        if (session == null)
        {
            // the connect failed
            session = new Session(UniqueId.generateId(), mc, handler.listener);
            session.setMessageProvider(this);
            session.setRemoteLocation(new Location(handler.location));
            if (handler.container != null)
            {
                session.putAll(handler.container);
            }
            Context context = mc.getContext();
            IOException failure = context != null ? context.getFailureException() : null;
            // The factory's recorded failure is preferred; a generic IOException naming the
            // location is used only when there is none.
            session.setStartException(failure != null ? failure : new IOException("Unable to connect to " + handler.location));
            mc.setSession(session);
            if (log.isLoggable(Level.FINER))
            {
                log.finer("Connect failed - " + session + ", " + session.getStartException());
            }
        }
        else
        {
            removeSession(session);
            if (log.isLoggable(Level.FINE))
            {
                log.fine("Session ended - " + session + ", " + this.options.name);
            }
        }
        // marks the session closed; its close() then finds the connection already closed
        session.close();
        ISessionListener listener = session.getSessionListener();
        if (listener != null)
        {
            try
            {
                // Listener exceptions are logged and go no further, so the rest of the shutdown
                // still runs.
                listener.sessionEnded(session);
            }
            catch (Throwable e)
            {
                log.log(Level.WARNING, "Exception ending session - " + session + ", " + e, e);
            }
        }
    }

    /**
     * Gives a connection's received messages to the workers.
     */
    void queue(MessageQueuePacket packet)
    {
        try
        {
            this.queue.add(packet, false);
        }
        catch (RuntimeException e)
        {
            // A RuntimeException from add is taken as a closed queue, as after stop, and the
            // packet's messages are lost.
            log.fine("Message queue is closed, dropping " + packet.messages.size() + " messages - " + e);
        }
    }

    // /////////////////////////////
    // Settings
    // /////////////////////////////

    public Factory getFactory()
    {
        return this.factory;
    }

    boolean isDiscardMessages()
    {
        // MessageConnection reads this on each send of a discardable message.
        return this.options.discardMessages;
    }

    public void setSecurityProvider(ISecurityProvider securityProvider)
    {
        this.securityProvider = securityProvider;
    }

    public ISecurityProvider getSecurityProvider()
    {
        return this.securityProvider;
    }

    public int getInboundMessageBufferSize()
    {
        return this.inboundMessageBufferSize;
    }

    /**
     * The most bytes of received messages a session keeps waiting for its worker before reading
     * pauses.
     */
    public void setInboundMessageBufferSize(int size)
    {
        // Sizes are read in connected, so a change applies only to sessions created afterwards.
        this.inboundMessageBufferSize = size;
    }

    /**
     * The most bytes a session queues for sending before senders wait.
     */
    public void setOutboundMessageBufferSize(int size)
    {
        // Like the inbound size, this takes effect only for sessions created afterwards; 0 or less
        // keeps the connection default.
        this.outboundMessageBufferSize = size;
    }

    /**
     * The inbound size for sessions with a site-local, link-local or loopback remote address.
     */
    public void setSiteLocalInboundMessageBufferSize(int size)
    {
        this.siteLocalInboundMessageBufferSize = size;
    }

    public void setSiteLocalOutboundMessageBufferSize(int size)
    {
        this.siteLocalOutboundMessageBufferSize = size;
    }

    public double getAverageSendRate()
    {
        return this.factory.getAverageWriteRate();
    }

    /**
     * Limits the bytes per second sent over all sessions; 0 or less is no limit.
     */
    public void setSendRateLimit(long bytesPerSecond)
    {
        this.factory.setWriteRateLimit(bytesPerSecond);
    }

    /**
     * Logs the buffer sizes and options a new socket gets on this machine.
     */
    public void logSocketDefaults()
    {
        try
        {
            // An unconnected socket is used to show the platform defaults, then the channel
            // factory's options are applied to it. The socket is closed in every case.
            Socket s = new Socket();
            try
            {
                log.info("Socket defaults: " + SocketFactory.getSocketDetail(s) + "\n" + this.options);
                this.factory.getChannelFactory().init(s);
                log.info("Socket with options: " + SocketFactory.getSocketDetail(s));
            }
            finally
            {
                s.close();
            }
        }
        catch (IOException e)
        {
            log.warning("Unable to read socket defaults - " + e);
        }
    }

    private static InetSocketAddress toAddress(ILocation location)
    {
        String address = location.getAddress();
        // A null address or ALL_IPS becomes the wildcard address on the location's port.
        if (address == null || address.equals(Location.ALL_IPS))
        {
            return new InetSocketAddress(location.getPort());
        }
        return new InetSocketAddress(address, location.getPort());
    }

    @Override
    public String toString()
    {
        return "MessageProvider[" + this.options.name + ", " + this.sessionManager + ", security=" + (this.securityProvider != null) + "]";
    }

    // /////////////////////////////
    // Connection handlers
    // /////////////////////////////

    /**
     * Handler of the sockets accepted on one listen location.
     */
    private class LocalHandler implements IConnectionHandler
    {
        private final ISessionListener listener;

        LocalHandler(ISessionListener listener)
        {
            this.listener = listener;
        }

        public void connected(IConnection connection)
        {
            // Accepted sockets make local sessions and carry no container.
            MessageProvider.this.connected(connection, this.listener, true, null);
        }

        public void ready(IConnection connection)
        {
            MessageProvider.this.ready(connection, this.listener);
        }

        public void disconnected(IConnection connection)
        {
            MessageProvider.this.disconnected((MessageConnection) connection, null);
        }
    }

    /**
     * Handler of one outbound connection.
     */
    private class RemoteHandler implements IConnectionHandler
    {
        private final ISessionListener listener;
        private final ILocation location;
        private final Map<Object, Object> container;

        RemoteHandler(ISessionListener listener, ILocation location, Map<Object, Object> container)
        {
            this.listener = listener;
            this.location = location;
            this.container = container;
        }

        public void connected(IConnection connection)
        {
            MessageProvider.this.connected(connection, this.listener, false, this.container);
        }

        public void ready(IConnection connection)
        {
            MessageProvider.this.ready(connection, this.listener);
        }

        public void disconnected(IConnection connection)
        {
            // The handler passes itself so that a failed connect, which has no session yet, can
            // still reach its listener, location and container.
            MessageProvider.this.disconnected((MessageConnection) connection, this);
        }
    }

    /**
     * Makes messages with their no-argument constructor, which may be non-public.
     */
    private static class DefaultMessageFactory implements IMessageFactory
    {
        private final Map<Class<?>, Constructor<?>> constructors = new HashMap<Class<?>, Constructor<?>>();

        public IMessage newMessage(Class<?> type) throws Exception
        {
            Constructor<?> c;
            // The lock covers only the cache lookup; the new instance is made outside it. Cached
            // constructors are never removed.
            synchronized (this.constructors)
            {
                c = this.constructors.get(type);
                if (c == null)
                {
                    // A class without a no-argument constructor throws NoSuchMethodException here,
                    // which decode wraps as an IOException.
                    c = type.getDeclaredConstructor();
                    c.setAccessible(true);
                    this.constructors.put(type, c);
                }
            }
            return (IMessage) c.newInstance();
        }
    }
}
