package com.renrilin.nio.net;

import com.renrilin.net.IOCounter;
import com.renrilin.nio.ISelectionKeyProxy;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * NIO context
 * 
 */
public class Context {
	private static final Logger log = Logger.getLogger(Context.class.getName());
	private IConnectionHandler handler;
	private IConnection connection;
	private final IOCounter ioCounter = new IOCounter();
	private ServerSocketChannel serverChannel;
	private SocketChannel channel;
	private ISelectionKeyProxy selectionKey;
	private IOException failureException;

	/**
	 * Get a Context instance for use in non-connection (eg, listener) contexts
	 * @return
	 * @throws InstantiationException
	 */
	public static Context instance() throws InstantiationException {
		// Never throws here. The checked exception is declared only for the signature.
		return new Context();
	}

	/**
	 * Get a Context instance for use with a IConnection
	 * @param connection
	 * @return Context instance
	 * @throws InstantiationException if the specified connection is null
	 */
	public static Context instance(IConnection connection) throws InstantiationException {
		Context ctxt = instance();
		// Throws before the connection field is set, so a null connection never reaches a context.
		if (connection == null)
			throw new InstantiationException("Connection cannot be null");
		ctxt.connection = connection;
		return ctxt;
	}

	private Context() {
	}

	/**
	 * Get the socket channel
	 */
	public SocketChannel getChannel() {
		return this.channel;
	}

	/**
	 * Set the socket channel
	 */
	public void setChannel(SocketChannel channel) {
		this.channel = channel;
	}

	ServerSocketChannel getServerChannel() {
		return serverChannel;
	}

	void setServerChannel(ServerSocketChannel serverChannel) {
		this.serverChannel = serverChannel;
	}

	/**
	 * Set selection key proxy
	 */
	public void setSelectionKey(ISelectionKeyProxy selectionKey) {
		this.selectionKey = selectionKey;
	}

	/**
	 * Get managed connection instance
	 */
	public IConnection getConnection() {
		return this.connection;
	}

	/**
	 * Set managed connection instance
	 */
	public void setConnection(IConnection connection) {
		this.connection = connection;
	}

	/**
	 * Get connection handler
	 */
	public IConnectionHandler getHandler() {
		return this.handler;
	}

	/**
	 * Set connection handler
	 * @param handler
	 */
	public void setHandler(IConnectionHandler handler) {
		this.handler = handler;
	}

	/**
	 * Reset the context: clears out all interests in operations for the
	 * associated selection key and closes the channels.
	 */
	public synchronized void reset() {
		// Interests are removed and the key is cancelled before the socket closes, so the selector
		// no longer polls a dead channel.
		try {
			if (this.selectionKey != null) {
				removeReadInterest();
				removeWriteInterest();
				this.selectionKey.cancelKey();
				this.selectionKey = null;
			}
			if (this.channel != null) {
				try {
					// Output, input, socket and channel are each closed in their own try. A
					// failure at one step does not skip the later ones.
					this.channel.socket().shutdownOutput();
				} catch (IOException e) {
					// ignore
				}
				try {
					this.channel.socket().shutdownInput();
				} catch (IOException e) {
					// ignore
				}
				try {
					this.channel.socket().close();
				} catch (IOException e) {
					// ignore
				}
				try {
					this.channel.close();
				} catch (IOException e) {
					// ignore
				}
				// Clearing each field makes a second reset() a no-op.
				this.channel = null;

				// The connection is closed only when a socket channel was present. A listener
				// context with just a server channel leaves it untouched.
				if (this.connection != null) {
					this.connection.close();
				}
			}
			if (this.serverChannel != null) {
				try {
					this.serverChannel.socket().close();
				} catch (IOException e) {
					// ignore
				}
				try {
					this.serverChannel.close();
				} catch (IOException e) {
					// ignore
				}
				this.serverChannel = null;
			}
		} catch (Exception e) {
			// Any unexpected exception is logged, so reset() never throws to its caller.
			log.log(Level.WARNING, "Context.reset() Exception " + e + ", " + this, e);
		}
	}

	/**
	 * Close the context.  This method takes no action if the handler or the
	 * connection is null.
	 */
	public void close() {
		// Only notifies the handler. Channels stay open until reset() runs.
		if (this.handler == null || this.connection == null)
			return;

		try {
			if (log.isLoggable(Level.FINER)) log.finer("Context.close() called. Disconnect. " + this);
			this.handler.disconnected(this.connection);
		} catch (Exception e) {
			log.log(Level.WARNING, "Exception closing context", e);
		}
	}

	/**
	 * Open this context
	 */
	public synchronized void open() {
		// Order matters: connected, then read interest, then ready. The handler gets ready() only
		// after reads are enabled.
		if (this.handler != null) {
			if (log.isLoggable(Level.FINER)) log.finer("Context.open() called. Connect, add read interest, and notify as ready. " + this);
			this.handler.connected(this.connection);
			addReadInterest();
			this.handler.ready(this.connection);
		}
	}

	/**
	 * Each interest method does nothing but log at FINER when no key is set, for example after
	 * reset() has cleared it.
	 */
	public void addWriteInterest() {
		if (this.selectionKey != null)
			this.selectionKey.addWriteInterest();
		else if (log.isLoggable(Level.FINER)) log.finer("No selection key for addWriteInterest - context=" + this);
	}

	public void removeWriteInterest() {
		if (this.selectionKey != null)
			this.selectionKey.removeWriteInterest();
		else if (log.isLoggable(Level.FINER)) log.finer("No selection key for removeWriteInterest - context=" + this);
	}

	public void addReadInterest() {
		if (this.selectionKey != null)
			this.selectionKey.addReadInterest();
		else if (log.isLoggable(Level.FINER)) log.finer("No selection key for addReadInterest - context=" + this);
	}

	public void removeReadInterest() {
		if (this.selectionKey != null)
			this.selectionKey.removeReadInterest();
		else if (log.isLoggable(Level.FINER)) log.finer("No selection key for removeReadInterest - context=" + this);
	}

	public void removeConnectInterest() {
		if (this.selectionKey != null)
			this.selectionKey.removeConnectInterest();
		else if (log.isLoggable(Level.FINER)) log.finer("No selection key for removeConnectInterest - context=" + this);
	}

	public IOCounter getIoCounter() {
		return ioCounter;
	}

	/**
	 * Shares the monitor with reset() and open(), so the failure is seen consistently across
	 * threads.
	 */
	public synchronized IOException getFailureException() {
		return this.failureException;
	}

	/**
	 * Record the exception explaining why a connection attempt failed.
	 * 
	 * @param failureException
	 *        the failure cause, or {@code null}
	 */
	public synchronized void setFailureException(IOException failureException) {
		this.failureException = failureException;
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append("Context@").append(this.hashCode()).append("[");
		// Fields are copied to locals because toString() is not synchronized, and a concurrent
		// reset() may null them mid-call.
		SocketChannel chan = this.channel;
		if (chan != null) {
			Socket socket = chan.socket();
			if (socket != null) {
				b.append(socket.getLocalSocketAddress()).append("->").append(socket.getRemoteSocketAddress());
			}
		}
		ServerSocketChannel ssc = this.serverChannel;
		if (ssc != null) {
			ServerSocket socket = ssc.socket();
			if (socket != null) {
				b.append(", listen=").append(socket.getLocalSocketAddress());
			}
		}
		b.append("]");
		return b.toString();
	}
}
