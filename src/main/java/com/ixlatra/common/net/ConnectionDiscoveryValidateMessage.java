/*
 * Validate message sent over the outbound test connection. It carries the test id, peer id,
 * discovery type and the IPv4 address that was dialled, in a fixed 21-byte binary form.
 */
package com.ixlatra.common.net;

import com.renrilin.messaging.message.Message;
import com.renrilin.net.Inet4Address;

import java.nio.ByteBuffer;

public final class ConnectionDiscoveryValidateMessage extends Message implements IConnectionDiscoveryMessage {

    private static final long serialVersionUID = 4785144479057279249L;

    /**
     * 8 bytes for testId, 8 for peerId, 1 for the type id and 4 for the IPv4 address, giving 21 in
     * total.
     */
    private static final int MSG_LEN = 8 + 8 + 1 + 4;

    private long testId;
    private long peerId;
    private ConnectionDiscoveryType type;
    /**
     * Four-byte IPv4 address in the order Inet4Address.getAddress produces.
     */
    private byte[] address;

    public ConnectionDiscoveryValidateMessage() {
        super();
    }

    public ConnectionDiscoveryValidateMessage(final long testId, final long peerId, final ConnectionDiscoveryType type,
            final byte[] address) {
        super();
        this.testId = testId;
        this.peerId = peerId;
        this.type = type;
        this.address = address;
    }

    public long getTestId() {
        return testId;
    }

    public long getPeerId() {
        return peerId;
    }

    public ConnectionDiscoveryType getType() {
        return type;
    }

    public byte[] getAddress() {
        return address;
    }

    @Override
    public void fromBytes(final byte[] bytes) {
        // Fields are read in the same order toBytes writes them, using ByteBuffer's default
        // big-endian order.
        final ByteBuffer buf = ByteBuffer.wrap(bytes);
        testId = buf.getLong();
        peerId = buf.getLong();
        type = ConnectionDiscoveryType.fromId(buf.get());
        // The address is always a fresh 4-byte array. It is filled only when exactly 4 bytes are
        // left after the 17-byte header, so a shorter or longer payload leaves it unfilled.
        address = new byte[4];
        if (buf.remaining() == 4) {
            buf.get(address);
        }
    }

    @Override
    public byte[] toBytes() {
        final ByteBuffer buf = ByteBuffer.allocate(MSG_LEN);
        buf.putLong(testId);
        buf.putLong(peerId);
        buf.put(type.id());
        buf.put(address);
        // Returns the whole 21-byte backing array.
        return buf.array();
    }

    @Override
    public long getRemoteId() {
        // Uses its own serialVersionUID as the remote id.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append(", testId = ").append(testId);
        buffer.append(", peerId = ").append(peerId);
        buffer.append(", type = ").append(type);
        buffer.append(", address = ").append(Inet4Address.getAddressString(address));
        buffer.append("]");
        return buffer.toString();
    }

}
