package com.renrilin.nio.net;

import com.renrilin.net.IOCounter;
import com.renrilin.nio.DataBufferList;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Basic connection (socket).
 * 
 */
public abstract class Connection implements IConnection {
	public static final Logger log = Logger.getLogger(Connection.class.getName());

	/**
	 * Zero means not connected: write() rejects every buffer while the state is 0, and any other
	 * value lets writes through.
	 */
	private byte state = 0;
	private Context context;
	private final SendBufferQueue bufferQueue;
	private DataBufferList dataBufferList;
	private boolean closed;
	private long lastReadTime = System.currentTimeMillis();
	private long lastWriteTime = System.currentTimeMillis();
	private long lastNothingToWrite;

	public Connection() {
		this.bufferQueue = new SendBufferQueue(this, 1310720);
	}

	/**
	 * Set the maximum size of the outbound message queue, in bytes.
	 * 
	 * @param sizeInBytes
	 */
	public final void setOutboundMessageBufferSize(int sizeInBytes) {
		this.bufferQueue.setMaxSize(sizeInBytes);
	}

	/**
	 * Get connection state
	 * @return connection state
	 */
	public final byte getState() {
		return state;
	}

	/**
	 * Set connection state.
	 * 
	 * @param state
	 */
	public final void setState(byte state) {
		this.state = state;
	}

	/**
	 * Get context
	 * @return
	 */
	public final Context getContext() {
		return this.context;
	}

	/**
	 * Set context
	 * @param context
	 */
	public final void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Is channel open?
	 * @return true if open, false if not open or unknown
	 */
	private final boolean isChannelOpen() {
		// Returns false until a context with a channel is attached, so writes fail before the
		// socket exists.
		if (this.context != null) {
			SocketChannel channel = this.context.getChannel();
			return channel != null && channel.isOpen();
		}
		return false;
	}

	/**
	 * Get last read time
	 * @return time in millis of last successful socket read
	 */
	public long getLastReadTime() {
		return lastReadTime;
	}

	/**
	 * Set last read time from socket reader
	 * @param lastReadTime
	 */
	public void setLastReadTime(long lastReadTime) {
		this.lastReadTime = lastReadTime;
	}

	/**
	 * Get last write time
	 * @return time in millis of last successful socket write
	 */
	public long getLastWriteTime() {
		return lastWriteTime;
	}

	/**
	 * Set last write time from socket writer
	 * @param lastWriteTime
	 */
	public void setLastWriteTime(long lastWriteTime) {
		this.lastWriteTime = lastWriteTime;
	}

	/**
	 * Write buffers to the connection
	 * @param buffer
	 * @throws IOException
	 */
	public void write(DataBufferList buffer) throws IOException {
		// Both the zero state and a closed channel surface as DisconnectedException, so callers
		// handle one exception type for a dead connection.
		if (this.state == 0 || !isChannelOpen())
			throw new DisconnectedException( "The connection is closed! Ignoring outbound buffer request! " + this);

		try {
			bufferQueue.enqueue(buffer);
		} catch (SendBufferQueue.ClosedException e) {
			// The queue's own closed signal is turned into the same DisconnectedException, so a
			// queue closed by close() looks like any other disconnect.
			throw new DisconnectedException("write(): Send buffer queue is closed - " + e);
		}
	}

	/**
	 * Indicates whether the send queue is full for the given buffer.
	 *
	 * @return
	 */
	public boolean isFull(DataBufferList buffer) {
		return this.bufferQueue.isFull(buffer);
	}

	/**
	 * Connection closed
	 */
	public void close() {
		// Once the flag is set, getDataBufferList() always returns null, even if buffers remain
		// queued.
		this.closed = true;
		this.bufferQueue.close();
		// Drops any partly sent list, so it is not resumed.
		this.dataBufferList = null;
		if (log.isLoggable(Level.FINEST)) {
			log.finest("Connection closed - " + this);
		}
	}

	/**
	 * Get current IO counter
	 * @return
	 */
	public final IOCounter getIoCounter() {
		return this.context != null ? this.context.getIoCounter() : null;
	}

	/**
	 * Returns the current data buffer list if it still has data remaining,
	 * otherwise loads and returns the next one from the send queue.
	 * @return null if the connection is closed or nothing is queued
	 * @throws IOException
	 */
	public final DataBufferList getDataBufferList() throws IOException {
		if (this.closed)
			return null;

		// A partly written list is kept and finished before the next queued list is taken, which
		// keeps outbound data in order.
		if (this.dataBufferList == null || !this.dataBufferList.hasRemaining()) {
			this.dataBufferList = this.bufferQueue.getNext();
			if (this.dataBufferList == null && log.isLoggable(Level.FINEST)) {
				long now = System.currentTimeMillis();
				long dur = now - this.lastNothingToWrite;
				// Logs only when more than 10 ms have passed since the last such message. The
				// field starts at 0, so the first empty poll always logs.
				if (dur > 10) {
					this.lastNothingToWrite = now;
					log.finest("---------------- Nothing to write " + "dur=" + dur + "," + this.context);
				}
			}
		}
		return this.dataBufferList;
	}

	/**
	 * Convenience method to get current (instantaneous) read rate of this
	 * connection
	 * @return 0 if context is not set
	 */
	public final double getReadRateInBytesPerSec() {
		// getIoCounter() cannot be null here, because a non-null context always holds its final
		// counter.
		return this.context != null ? getIoCounter().getReadCounter().getRate() : 0;
	}

	/**
	 * Convenience method to get current average read rate of this connection
	 * @return 0 if context is not set
	 */
	public final double getAverageReadRateInBytesPerSec() {
		return this.context != null ? getIoCounter().getReadCounter().getAverageRate() : 0;
	}

	/**
	 * Convenience method to get current (instantaneous) write rate of this
	 * connection
	 * @return 0 if context is not set
	 */
	public final double getWriteRateInBytesPerSec() {
		return this.context != null ? getIoCounter().getWriteCounter().getRate() : 0;
	}

	/**
	 * Convenience method to get current average write rate of this connection
	 * @return 0 if context is not set
	 */
	public final double getAverageWriteRateInBytesPerSec() {
		return this.context != null ? getIoCounter().getWriteCounter().getAverageRate() : 0;
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append("Connection[");
		// super.hashCode() is Object's identity hash, so the label stays stable even if a subclass
		// overrides hashCode().
		b.append(super.hashCode());
		b.append(", state=" + this.state);
		b.append(", context = ").append(this.context);
		b.append(", ").append(this.bufferQueue);
		b.append("]");
		return b.toString();
	}
}
