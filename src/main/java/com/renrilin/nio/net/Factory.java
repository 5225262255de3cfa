/*
 * Runs non-blocking TCP client and server connections on a multi-selector engine. connect and
 * listen register channels with the engine, whose accept, connect, read and write listeners update
 * each connection's state and I/O counters. State changes reach the connection's context in one of
 * two ways: accepted connections are handled directly, and connect completions and disconnects go
 * through a single notifier thread that opens contexts in state 1 or 2 and closes those in state
 * 0. Writes can be throttled to a factory-wide bytes-per-second limit split evenly among the keys
 * ready in each pass. setConnectionType must be called before any connection is created.
 */
package com.renrilin.nio.net;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.SystemOut;
import com.renrilin.net.IOCounter;
import com.renrilin.nio.ChannelFactory;
import com.renrilin.nio.DataBuffer;
import com.renrilin.nio.DataBufferList;
import com.renrilin.nio.ISelectionKeyProxy;
import com.renrilin.nio.ISelectorEngine;
import com.renrilin.nio.SelectorListener;
import com.renrilin.utils.BlockingQueue;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Factory {

    private static final Logger log = Logger.getLogger(Factory.class.getName());

    /**
     * Built in the constructor with one listener per operation kind; every channel is registered
     * through it, with its context as the key attachment.
     */
    private final ISelectorEngine selectorEngine;

    private ChannelFactory channelFactory;

    private int connectionTimeout = 0; //no time out by default

    private Class<?> connectionType;

    private final Notifier notifier;

    /**
     * Maps each bound listen address to its server context so cancelListen and stop can find and
     * reset it; guarded by synchronizing on the map itself.
     */
    private final Map<InetSocketAddress, Context> activeListeners = new HashMap<InetSocketAddress, Context>();

    /**
     * Factory-wide totals and rate limits; each context also keeps its own IOCounter, updated
     * alongside this one.
     */
    private final IOCounter counter = new IOCounter();    

    public Factory() {
        this(null);
    }
    
    public Factory(String name) {
        // Without a name the identity hash code is used; the name labels both the selector engine
        // and the notifier thread.
        if(name == null) {
            name = "" + hashCode();
        }
        selectorEngine = new MultiSelectorEngine(name,
            new AcceptListener(),
            new ConnectListener(),
            new ReadListener(),
            new WriteListener());
        channelFactory = new ChannelFactory();
        notifier = new Notifier(name);
        // Keep-alive and address reuse are set only on this default channel factory; one installed
        // later through setChannelFactory is used as given.
        channelFactory.setKeepAlive(true);
        channelFactory.setReuseAddress(true);
    }

    public final IConnection connection() {
        try {
            // Creates a fresh connection through the no-argument constructor of the configured
            // type; a failed instantiation is rethrown as a RuntimeException with the cause
            // attached.
            IConnection connection = (IConnection)connectionType.newInstance();
            return connection;
        } catch(Exception e) {
            throw new RuntimeException("Unable to instantiate connection of type " + connectionType.getName(), e);
        }
    }

    public final void setConnectionType(String connectionType) throws ClassNotFoundException {
        setConnectionType(Class.forName(connectionType));
    }

    public final void setConnectionType(Class<?> connectionType) {
        // Any class not assignable to IConnection is rejected and the previously configured type
        // stays in place.
        if(IConnection.class.isAssignableFrom(connectionType)) {
            this.connectionType = connectionType;
        } else {
            throw new RuntimeException("Invalid connection type - " + connectionType.getName());
        }
    }

    public final IConnection connect(IConnectionHandler handler, String remoteAddress, int port) throws IOException {
        return connect(handler, new InetSocketAddress(remoteAddress, port));
    }

    public final IConnection connect(IConnectionHandler handler, InetSocketAddress remoteAddress) throws IOException {
        return connect(handler, remoteAddress, null);
    }

    /**
     * connect issues a non-blocking connect request and returns the connection. When the connection is ready,
     * the IConnectionHandler is notified.
     */
    public final IConnection connect(
        IConnectionHandler handler,
        InetSocketAddress remoteAddress,
        InetSocketAddress bindAddress) throws IOException {
        // The channel is created before anything else so that every failure path below can close
        // it.
        SocketChannel channel = channelFactory.socketChannel();
        IConnection connection = connection();
        try {
            // Context, connection, channel and handler are linked before registration so the
            // selector listeners can reach all of them through the key attachment.
            Context ctxt = Context.instance(connection);
            ctxt.setChannel(channel);
            ctxt.setHandler(handler);
            connection.setContext(ctxt);
            if (bindAddress != null) {
                bind(channel, bindAddress);
            }
            boolean connected;
            // Holding the context's monitor makes connect, registration and storing the key proxy
            // a single step for any code that also synchronizes on this context.
            synchronized(ctxt) {
                connected = channel.connect(remoteAddress);
                ISelectionKeyProxy proxy = selectorEngine.registerChannel(channel, SelectionKey.OP_CONNECT, ctxt);
                ctxt.setSelectionKey(proxy);
                if (log.isLoggable(Level.FINER)) {
                    log.finer("Registering channel for OP_CONNECT - channel=" + channel +", remoteAddress=" + remoteAddress);
                }
            }
            // If the connect already completed, it is finished here rather than waiting for
            // OP_CONNECT, which never fires for it. This is done on every platform.
            if (connected) {
                //On Solaris, if channel is connected it connects immediately
                finishConnect(ctxt);
            }                
            return connection;
        } catch(InstantiationException e) {
            closeChannel(channel);
            throw new IOException("Unable to instantiate context with engine=" + selectorEngine + ", connection=" + connection);
        } catch(IOException e) {
            closeChannel(channel);
            throw e;
        } catch(RuntimeException e) {
            closeChannel(channel);
            throw e;
        }
    }

    private static void closeChannel(SocketChannel channel) {
        try {
            channel.close();
        } catch(IOException ignore) {
        }
    }

    private final void bind(SocketChannel channel, InetSocketAddress bindAddress) throws IOException {
        log.fine("socket.reuse=" + channel.socket().getReuseAddress() + " for bindAddress=" + bindAddress);
        // Allows up to 50 bind attempts, 20 ms apart. count becomes 1 before the first try, and a
        // BindException on the attempt where count reaches 50 is rethrown, so at most 49 sleeps
        // (about one second) pass before giving up. An interrupt during a sleep is ignored and the
        // retry continues.
        int count = 0;
        while (count++ <= 50) {
            try {
                channel.socket().bind(bindAddress); //bind called before connect
                break;
            } catch(BindException e) {
                if (count >= 50) {
                    throw e;
                }
                log.fine("BindException: wait 20ms and try again - count=" + count);
                try {
                    Thread.sleep(20);
                } catch(InterruptedException e1) {
                }
            }
        }
    }

    /**
     * Completes a pending connect, called from connect() or from ConnectListener. Only a
     * connection still in state 0 is handled, so a further connect event for an already completed
     * connection is dropped.
     */
    private final void finishConnect(Context ctxt) {
        IConnection connection = ctxt.getConnection();
        if (connection == null || connection.getState() != 0) {
            log.info(this + " connect() Ignoring event for previously connected connection " + connection);
            return;                    
        }
        try {
            SocketChannel channel = ctxt.getChannel();
            if (channel != null) {
                boolean isConnected = channel.finishConnect();
                // If finishConnect returns false, the state stays 0, and the finally block then
                // treats it the same as a failure.
                byte state = isConnected ? (byte) 2 : (byte) 0;
                connection.setState(state);
            } else {
                log.finest(this + "connect() Received null channel, cancelling key");
            }
        } catch(Exception e) {
            if (e instanceof IOException || e instanceof NoConnectionPendingException) {
                if (log.isLoggable(Level.FINER)) {
                    log.finer(this + " connect() Error completing connection " + ctxt + ":" + connection + ", e=" + e);
                }
            } else {
                String msg = this + " connect() Exception completing connection " + ctxt + ":" + connection + ", e=" + e;
                log.log(Level.WARNING, msg, new DebugException(msg, e));                    
            }
            // Any failure forces state 0 and records the cause on the context; exceptions other
            // than IOException are wrapped in an IOException carrying only their text.
            connection.setState((byte) 0);
            ctxt.setFailureException((e instanceof IOException)? (IOException)e : new IOException("" + e));
        } finally {
            // Connect interest is removed on every path, and a context left in state 0 is reset
            // here before the notifier sees it.
            ctxt.removeConnectInterest();
            if (connection.getState() == 0) {
                //finishConnect failed, reset the context
                ctxt.reset();
            }
        }
        Exception failure = ctxt.getFailureException();
        // A failure whose message contains this text is only logged, and no notification is
        // queued. Every other outcome, success or failure, goes to the notifier thread, which
        // opens the context for state 2 and closes it for state 0.
        if (failure != null && failure.getMessage() != null && failure.getMessage().indexOf("Thread signal failed") != -1) {
            log.finest(this + "connect() Thread signal failure, bug in Linux VM, ignoring bad key");
        } else {
            notifier.handleContext(ctxt);
        }
    }
        
    /**
     * Starts listening on address:port. Connections are accepted and passed to handler.
     */
    public final void listen(IConnectionHandler handler, String listenAddress, int listenPort)
        throws IOException {
        // A null address binds the wildcard address on the given port.
        InetSocketAddress inetAddress = listenAddress != null ? new InetSocketAddress(listenAddress, listenPort) : new InetSocketAddress(listenPort);
        listen(handler, inetAddress);
    }

    public final void listen(IConnectionHandler handler, InetSocketAddress inetAddress) throws IOException {
        try {
            // Builds a server context holding the handler that accepted connections will inherit,
            // then binds a new server channel and registers it for OP_ACCEPT.
            Context ctxt = Context.instance();
            ctxt.setHandler(handler);
            ServerSocketChannel ssc = null;
            // Both catch blocks set close, so the finally block releases the server socket on any
            // failure; on success the channel stays open and is tracked in activeListeners.
            boolean close = false;
            try {
                ssc = channelFactory.serverSocketChannel();
                ssc.socket().bind(inetAddress);
                ctxt.setServerChannel(ssc);
                ISelectionKeyProxy proxy = selectorEngine.registerChannel(ssc, SelectionKey.OP_ACCEPT, ctxt);
                ctxt.setSelectionKey(proxy);
                addListener(inetAddress, ctxt);
            } catch(IOException e) {
                close = true;
                throw e;
            } catch(Exception e) {
                close = true;
                // Exceptions that are not I/O exceptions are rethrown as an IOException carrying
                // only the original's text.
                throw new IOException("Unexpected Exception in listen() for inetAddress=" + inetAddress + ", " + e);
            } finally {
                if (close) {
                    closeServerSocket(ssc);
                }
            }
        } catch(InstantiationException e) {
            // A context that cannot be instantiated is only logged, so listen returns normally
            // without binding anything.
            log.warning(this + "listen() Unable to instantiate context engine=" + selectorEngine);
        }
    }

    private final void addListener(InetSocketAddress inetAddress, Context ctxt) {
        synchronized(activeListeners) {
            // A second listen on the same address replaces the map entry, and from then on
            // cancelListen can reach only the newest context.
            activeListeners.put(inetAddress, ctxt);
        }
    }

    private final Context removeListener(InetSocketAddress address) {
        synchronized(activeListeners) {
            return activeListeners.remove(address);
        }
    }
    
    /**
     * Copies and clears the entries under the lock so that callers reset the contexts without
     * holding it.
     */
    private final Collection<Context> clearListeners() {
        Collection<Context> values = null;
        synchronized(activeListeners) {
            values = new ArrayList<Context>(activeListeners.values());
            activeListeners.clear();
        }        
        return values;
    }
    
    private final static void closeServerSocket(ServerSocketChannel ssc) {
        if (ssc != null) {
            try {
                // The socket and the channel are closed separately, each ignoring its own
                // IOException, so a failure closing one does not skip the other.
                ssc.socket().close();
            } catch(IOException ignore) {
            }
            try {
                ssc.close();
            } catch(IOException ignore) {
            }
        }
    }

    public final void close(IConnection connection) {
        // Only connections not already in state 0 are disconnected, so calling close again after a
        // disconnect does nothing.
        if (connection != null && connection.getState() != 0) {
            disconnect(connection, true);
        }
    }
    
    public final void cancelConnect(IConnection connection) {
        if(connection != null) {
            Context ctx = connection.getContext();            
            // A context with no failure yet is given a timeout failure and a notification is
            // queued; a context that already carries a failure is disconnected without another
            // notification.
            if (ctx.getFailureException() == null) {
                ctx.setFailureException(new IOException("Disconnect before connected (timeout)"));
                disconnect(connection, true);
            } else {
                disconnect(connection, false);
            }
        }
    }

    private final void disconnect(IConnection connection, boolean notify) {
        // Forces state 0 and resets the context before queueing it, so the notifier thread sees
        // state 0 and closes the context. After stop the queue is closed and rejects the enqueue,
        // which is only logged.
        connection.setState((byte) 0);
        Context ctx = connection.getContext();
        ctx.reset();
        if (notify) {
            try {
                notifier.handleContext(ctx);
            } catch(BlockingQueue.ClosedException e) {
                log.info("Factory.disconnect(): BlockingQueue.ClosedException. connection=" + connection + ", " + e);
            }
        }
    }

    public final void cancelListen(String listenAddress, int listenPort) {
        cancelListen(new InetSocketAddress(listenAddress, listenPort));
    }

    public final void cancelListen(InetSocketAddress address) {
        Context c = removeListener(address);
        // Only a context that owns a server channel is reset; an unknown address is logged at
        // FINER and otherwise ignored.
        if(c != null && c.getServerChannel() != null) {
            c.reset();
        } else {
            if (log.isLoggable(Level.FINER)) {
                log.finer("cancelListen(): Context NOT FOUND for address=" + address);
            }
        }
    }

    public final void start() {
        log.fine(this + "start() Starting up");
        notifier.start();
        selectorEngine.start();
    }

    public final void stop() {
        selectorEngine.stop(); //stop selector so nothing new comes in
        notifier.stop(); //stop notifiers so nothing new gets sent out
        // Listening contexts are collected and reset only after both the engine and the notifier
        // have been stopped.
        Collection<Context> listeners = clearListeners();
        if(listeners != null) {
            for(Context c : listeners) {
                if(c != null && c.getServerChannel() != null) {
                    c.reset();
                }
            }
        }
        String msg = this + "stop() Stopping";
        log.fine(msg);
        SystemOut.warning(Factory.class, "stop", msg);
    }
    
    public final synchronized ChannelFactory getChannelFactory() {
        return channelFactory;
    }

    public final synchronized void setChannelFactory(ChannelFactory channelFactory) {
        this.channelFactory = channelFactory;
    }

    public final synchronized int getConnectionTimeout() {
        return connectionTimeout;
    }

    public final synchronized void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public final boolean isReadLimited() {
  	// A limit above zero turns limiting on; zero or below leaves it off.
  	return counter.getReadRateLimit() > 0;
    }
    
    public final boolean isWriteLimited() {
        return counter.getWriteRateLimit() > 0;
    }

    public final long getWriteRateLimit() {
        return counter.getWriteRateLimit();
    }

    public final void setWriteRateLimit(long rate) {
        // For write throttling the new rate takes effect when WriteListener starts its next
        // one-second window, because maxBps is refreshed only then.
        counter.setWriteRateLimit(rate);
    }

    public final long getReadRateLimit() {
        return counter.getReadRateLimit();
    }

    public final double getWriteRate() {
        return counter.getWriteCounter().getRate();
    }

    public final double getAverageWriteRate() {
        return counter.getWriteCounter().getAverageRate();
    }

    public final double getReadRate() {
        return counter.getReadCounter().getRate();
    }

    public final double getAverageReadRate() {
        return counter.getReadCounter().getAverageRate();
    }

    @Override
    public String toString() {
        return "[Factory " + hashCode() + "]";
    }    

    /**
     * Accepts one connection per valid key, building a context that inherits its handler from the
     * server context attached to the key.
     */
    private final class AcceptListener implements SelectorListener {

        @Override
        public void processKeys(Set<SelectionKey> allKeys) {
            for (SelectionKey key : allKeys) {
                if (key.isValid()) {
                    assert key.isAcceptable();
                    ServerSocketChannel ssc = (ServerSocketChannel)key.channel();
                    // The connection object is created before accept, so when accept fails it is
                    // discarded after its state is forced to 0.
                    IConnection connection = connection();
                    Context serverCtxt = (Context)key.attachment();
                    Context ctxt = null;
                    boolean reset = false;
                    try {
                        SocketChannel channel = ssc.accept();
                        channelFactory.init(channel);
                        ctxt = Context.instance(connection);
                        ctxt.setHandler(serverCtxt.getHandler());
                        ctxt.setChannel(channel);
                        ctxt.setConnection(connection);
                        connection.setContext(ctxt);
                        // Registered with no interest bits, so nothing is selected for this
                        // channel until interest is added through the stored key proxy.
                        ISelectionKeyProxy proxy = selectorEngine.registerChannel(channel, 0, ctxt);
                        ctxt.setSelectionKey(proxy);
                        // State 1 marks an accepted connection. Unlike connect completions, the
                        // context is opened directly on the thread running processKeys through
                        // Notifier.handle, not through the notifier queue.
                        connection.setState((byte) 1);
                        notifier.handle(ctxt);
                    } catch(InstantiationException e) {          
                        String msg = "accept() Unable to instantiate context - key=" + key + ", this=" + this + ", " + e;
                        log.log(Level.WARNING, msg, new DebugException(msg, e));
                        continue;
                    } catch(ClosedChannelException e) {
                        reset = true;
                        log.fine("accept() ClosedChannelException - key=" + key + ", this=" + this);
                        continue;
                    } catch(IOException err) {
                        reset = true;
                        String logMsg = "accept() IOException - " + err + ", key=" + key + ", this=" + this;                
                        String message = err.getMessage();
                        // Running out of open files is logged as a warning without a stack trace;
                        // other I/O errors are logged at INFO with it.
                        if (message != null && message.indexOf("Too many open files") > -1) {
                            log.warning(logMsg);
                            continue;
                        }                 
                        log.log(Level.INFO, logMsg, err);
                    } finally {
                        if (reset) {
                            connection.setState((byte) 0);
                            if (ctxt != null) {
                                ctxt.reset();
                            }
                        }
                    }
                }
            }
        }
    }

    private final class ConnectListener implements SelectorListener {
        @Override
        public void processKeys(Set<SelectionKey> allKeys) {
            for (SelectionKey key : allKeys) {
                if (key.isValid()) {            
                    assert key.isConnectable();
                    Context ctxt = (Context)key.attachment();
                    // Each valid connectable key is completed through finishConnect using its
                    // attached context.
                    finishConnect(ctxt);                    
                }
            }
        }
    }

    /**
     * Reads from the connection of each valid key, then stamps the read time and adds the byte
     * count to both the factory counter and the context counter.
     */
    private final class ReadListener implements SelectorListener {
        @Override
        public void processKeys(Set<SelectionKey> allKeys) {
            for (SelectionKey key : allKeys) {
                if (key.isValid()) {
                    assert key.isReadable();
                    Context ctxt = (Context)key.attachment();
                    IConnection connection = ctxt.getConnection();
                    if(connection != null) {
                        try {
                            int bytesRead = connection.read();
                            connection.setLastReadTime(System.currentTimeMillis());
                            counter.addRead(bytesRead);
                            ctxt.getIoCounter().addRead(bytesRead);
                        } catch(Exception e) {
                            if(e instanceof IOException) {
                                if (log.isLoggable(Level.FINER)) {
                                    log.finer("read() IOException " + e + ", " + ctxt + ", " + this);
                                }
                            } else {
                                log.log(Level.WARNING, "read() Exception " + e + ", " + ctxt + ", " + this, e);
                            }
                            close(connection);
                        }
                    } else {
                        log.finest(this + "read() null connection for read op " + key);
                    }
                }
            }
        }
    }

    /**
     * Writes the pending buffers for each writable key, throttled when a write limit is set; the
     * fields below carry throttle state from one processKeys call to the next.
     */
    private final class WriteListener implements SelectorListener {

        private static final long INTERVAL = 1000; //1 second

        /**
         * Refreshed from isWriteLimited at the start of every call.
         */
        private boolean throttle;
        /**
         * End of the current one-second window; 0, as it is initially, forces a new window on the
         * next call.
         */
        private long intervalEndTime;
        /**
         * Write limit in bytes per second, clamped to Integer.MAX_VALUE.
         */
        private int maxBps;
        /**
         * Byte allowance each key starts from in the current pass.
         */
        private int quota;
        private int intervalBytesSent; // the number of bytes sent this interval
        /**
         * Number of passes in the current window; only reported by toString.
         */
        private int pass;

        @Override
        public void processKeys(Set<SelectionKey> allKeys) {
            throttle = isWriteLimited();
            int numKeys = allKeys.size();

            if (throttle) {
                long now = System.currentTimeMillis();

                // First pass of a window. For example, a limit of 100000 with 4 ready keys gives
                // each key a quota of 25000, and a limit smaller than the key count still yields a
                // quota of 1.
                if (now > intervalEndTime) {
                    // Set the new endTime to be right now + 1 second
                    intervalEndTime = now + INTERVAL;

                    pass = 1;
                    intervalBytesSent = 0;
                    
                    // Refresh our limits for this interval
                    long bytesPerSec = getWriteRateLimit();
                    long mbps = bytesPerSec / 1;

                    maxBps = (mbps > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int)mbps;
                    quota = maxBps / numKeys;
                    //Make sure our quota is > 0 for all keys.
                    quota = (quota < 1) ? 1 : quota;
                } else {
                    // This is a secondary pass, check if we're out of bytes
                    pass++;
                    // Later passes split what is left of the window. With maxBps 100000, 96000
                    // already sent and 4 keys, the quota is 1000, which is below 1284. The call
                    // then blocks the calling thread until the window ends, zeroes intervalEndTime
                    // to force a fresh window, and returns without writing.
                    quota = (maxBps - intervalBytesSent) / numKeys;

                    // Don't bother writing if we are out of Bps
                    if(quota < 1284) {
                        long pauseTime = intervalEndTime - now;
                        if(pauseTime > 0) {
                            try {
                                Thread.sleep(pauseTime);
                            } catch(InterruptedException ignore) {

                            }
                        }
                        intervalEndTime = 0;
                        return;
                    }
                }
            }

            // An explicit iterator is used so that a failing key can be removed from the selected
            // set during iteration.
            for (Iterator<SelectionKey> iterator = allKeys.iterator(); iterator.hasNext();) {
                SelectionKey key = iterator.next();
                Context ctxt = (Context)key.attachment();
                IConnection connection = ctxt.getConnection();
                if (key.isValid() && connection != null) {
                    assert key.isWritable();
                    try {
                        GatheringByteChannel outChannel = ctxt.getChannel();
                        int bytesWritten = write(outChannel, connection);
                        // Timestamps and counters change only when bytes were actually written.
                        if (bytesWritten > 0) {
                            connection.setLastWriteTime(System.currentTimeMillis());
                            counter.addWrite(bytesWritten);
                            IOCounter io = ctxt.getIoCounter();
                            io.addWrite(bytesWritten);
                            if (log.isLoggable(Level.FINEST) && getWriteRateLimit() > 0) {
                                log.finest("write(): Connection: " + connection.hashCode() + ", written=" + bytesWritten +
                                        ", writeLimit=" + io.getWriteRateLimit() +
                                        "; Factory writeLimit=" + counter.getWriteRateLimit() +
                                        ", rate=" + counter.getWriteCounter().getRate() +
                                        ", " + this);
                            }                            
                        }
                    } catch (IOException e) {
                        log.info(this + " write() IOException, cancelling key=" + key + ", " + e);
                        try {
                            // The key is cancelled and dropped from the set, and the finally block
                            // closes the connection even if either step throws.
                            key.cancel();
                            iterator.remove();
                        } finally {
                            close(connection);
                        }
                    }
                }
            }
        }

        /**
         * Drains the connection's buffer lists until getDataBufferList returns null or a list
         * still has unsent bytes. myQuota starts from the shared per-key quota and shrinks by what
         * this connection sends, while intervalBytesSent adds up across all connections in the
         * window.
         */
        private final int write(GatheringByteChannel outChannel, IConnection connection) throws IOException {
            int totalBytesWritten = 0;

            int myQuota = quota;
            DataBufferList bufferList;
            while((bufferList = connection.getDataBufferList()) != null) {
                int bytesWritten;
                DataBuffer[] buffers = bufferList.array();

                if (throttle) {
                    int numBytes = 0;
                    int endPos = 0;
                    // Takes buffers until their total first exceeds myQuota or none are left. For
                    // example, myQuota 1000 with 600 and 700 bytes remaining stops after both
                    // buffers, with numBytes at 1300.
                    while(endPos < buffers.length && numBytes <= myQuota) {
                        DataBuffer dataBuffer = buffers[endPos++];
                        numBytes += dataBuffer.getBuffer().remaining();
                    }
                    if (numBytes > myQuota) {
                        // We have more bytes than are allowed this write; change the end limit on the last buffer
                        DataBuffer dataBuffer = buffers[endPos - 1];
                        ByteBuffer bbuf = dataBuffer.getBuffer();
                        int remainingBefore = bbuf.remaining();
                        numBytes -= remainingBefore;
                        // The buffer must not still carry a trimmed limit left over from an
                        // earlier write.
                        assert bbuf.limit() == dataBuffer.getOriginalLimit(): "LIMIT DOESN'T MATCH! dataBuffer=" + dataBuffer;
                        // Continuing the example, numBytes drops to 600, so the new limit is
                        // position + 400 and exactly 1000 bytes are offered to the channel.
                        int newlimit = bbuf.position() + myQuota - numBytes;
                        try {
                            bbuf.limit(newlimit);
                            
                            //Write this partial set to the channel
                            bytesWritten = writeToChannel(outChannel, buffers, endPos);
                        } finally {
                            //Reset the limit back to the original value on the buffer
                            dataBuffer.resetLimit();
                        }
                    } else {
                        bytesWritten = writeToChannel(outChannel, buffers, endPos);
                    }
                    intervalBytesSent += bytesWritten;
                    myQuota -= bytesWritten;
                } else {
                    //All the bytes to the channel
                    bytesWritten = writeToChannel(outChannel, buffers, buffers.length);
                }
                totalBytesWritten += bytesWritten;

                // Unsent bytes left in the list mean the channel took less than it was offered, so
                // no further list is fetched for this connection in this call.
                if (bufferList.hasRemaining()) {
                    break;
                }
            }
            return totalBytesWritten;
        }

        /**
         * Writes the first numBuffers buffers one at a time and in order, skipping those with
         * nothing left and freeing each one that ends up empty.
         */
        private final int writeToChannel(GatheringByteChannel outChannel, DataBuffer[] buffers, int numBuffers) throws IOException {
            int totalBytesWritten = 0;
            int bytesWritten = 0;
            for(int index = 0; index < numBuffers; index++) {
                DataBuffer dataBuffer = buffers[index];
                ByteBuffer byteBuffer = dataBuffer.getBuffer();
                int remaining = byteBuffer.remaining();
                if (remaining > 0) {
                    bytesWritten = outChannel.write(byteBuffer);
                    totalBytesWritten += bytesWritten;
                    //No need to check remaining here because it might have changed since
                    //the channel could have modified it to the written bytes offseted by the old position
                    if (bytesWritten < remaining) {
                        // Stopping at the first partial write keeps later buffers from being sent
                        // ahead of this buffer's unsent bytes.
                        break;                    
                    }
                    if (dataBuffer.isEmpty()) {
                        dataBuffer.free();
                    }
                }
            }
            return totalBytesWritten;
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append("WriteListener[");
            buffer.append("throttle = ").append(throttle);
            buffer.append(", intervalEndTime = ").append(intervalEndTime);
            buffer.append(", maxBps = ").append(maxBps);
            buffer.append(", quota = ").append(quota);
            buffer.append(", intervalBytesSent = ").append(intervalBytesSent);
            buffer.append(", pass = ").append(pass);
            buffer.append("]");
            return buffer.toString();
        }
    }

    /**
     * Runs queued contexts on one background thread (numNotifiers is 1), so open and close calls
     * made through handleContext run there rather than on the caller's thread.
     */
    private final class Notifier implements Runnable {

        final String name;
        final int numNotifiers = 1;

        private final BlockingQueue queue = new BlockingQueue();

        Notifier(String name) {
            this.name = name;
        }

        public final void start() {
            for(int i = 0; i < numNotifiers; i++) {
                // Thread names combine the factory name and the thread index.
                Thread t = new Thread(this, "Factory$Notifier-" + name + i);
                t.start();
            }
        }

        public final void stop() {
            // Once the queue is closed, run ends when dequeue throws ClosedException, and later
            // enqueues can throw it too, as disconnect expects.
            queue.close();
        }

        @Override
        public final void run() {
            try {
                while(true) {
                    Context c = (Context)queue.dequeue();
                    try {
                        handle(c);
                    } catch(RuntimeException e) {
                        log.log(Level.WARNING, "Notifier.run() Exception handling context " + c, e);
                    }
                }
            } catch(BlockingQueue.ClosedException e) {}
        }

        private final void handle(Context c) {
            IConnection connection = c.getConnection();
            // State 0 closes the context, state 1 (accepted) and state 2 (connected) open it, and
            // any other value is ignored.
            switch(connection.getState()) {
                case 0 : {
                    c.close();
                    break;
                }
                case 1 :
                case 2 : {
                    c.open();
                    break;
                }
                default : {
                    break;
                }
            }
        }

        public final void handleContext(Context c) {
            queue.enqueue(c);
        }
    }

}
