/*
 * Carries a test id, an external port and a discovery type as a fixed 13-byte payload. toBytes
 * writes the three fields in that order, big-endian by ByteBuffer's default, and fromBytes reads
 * them back in the same order.
 */
package com.ixlatra.common.net;

import com.renrilin.messaging.message.Message;

import java.nio.ByteBuffer;

public class ConnectionDiscoveryAdvertiseMessage extends Message implements IConnectionDiscoveryMessage {

	private static final long serialVersionUID = 5306045035026505433L;
	/**
	 * 8 bytes for the long, 4 for the int and 1 for the type id; any change to the field layout
	 * must change this size and both conversion methods together.
	 */
	private static final int MSG_LEN = 13; // testId(long), port(int), type(byte)
	
	private long testId;
	private int externalPort;
	private ConnectionDiscoveryType type;
	
	public ConnectionDiscoveryAdvertiseMessage() {
	}
	
	public ConnectionDiscoveryAdvertiseMessage(long testId, int port, ConnectionDiscoveryType type) {
		this.testId = testId;
		this.externalPort = port;
		this.type = type;
	}
	
	public long getTestId() {
		return testId;
	}
	
	public int getExternalPort() {
		return externalPort;
	}
	
	public ConnectionDiscoveryType getType() {
		return type;
	}
	
	@Override
	public void fromBytes(byte[] bytes) {
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		testId = buf.getLong();
		externalPort = buf.getInt();
		// Needs at least 13 bytes, or ByteBuffer throws BufferUnderflowException; extra trailing
		// bytes are ignored.
		type = ConnectionDiscoveryType.fromId(buf.get());
	}

	@Override
	public byte[] toBytes() {
		ByteBuffer buf = ByteBuffer.allocate(MSG_LEN);
		buf.putLong(testId);
		buf.putInt(externalPort);
		// type must be set, as the no-argument constructor leaves it null and type.id() would then
		// throw NullPointerException.
		buf.put(type.id());
		return buf.array();
	}

	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append(super.toString());
		buffer.append(", testId = ").append(testId);
		buffer.append(", externalPort = ").append(externalPort);
		buffer.append(", type = ").append(type);
		buffer.append("]");
		return buffer.toString();
	}

}
