/*
 * Peer message telling a computer to connect to a peer, encoded as a fixed 16-byte buffer holding
 * an 8-byte source guid, a 4-byte address and a 4-byte port. The byte order is ByteBuffer's
 * default big-endian, and fromBytes and toBytes use the same field order.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.PeerMessage;

import java.nio.ByteBuffer;

/**
 * An asynchronous notification to a computer to attempt to connect to a peer to backup.
 */
public class CPCInviteMessage extends PeerMessage implements ICPCSourceMessage {

    private static final long serialVersionUID = 1413490283152210177L;

    /**
     * 8 + 4 + 4 = 16.
     */
    private static final int MSG_LEN = 16; // sourceGuid: 8, address: 4, port: 4

    private long sourceGuid;
    private byte[] address;
    private int port;

    public CPCInviteMessage() {
    }

    public CPCInviteMessage(long sourceGuid, byte[] address, int port) {
        this.sourceGuid = sourceGuid;
        this.address = address;
        this.port = port;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public byte[] getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        final ByteBuffer b = ByteBuffer.wrap(bytes);
        this.sourceGuid = b.getLong();
        // Always reads exactly four address bytes.
        this.address = new byte[4];
        b.get(this.address);
        this.port = b.getInt();
    }

    @Override
    public byte[] toBytes() {
        final ByteBuffer b = ByteBuffer.allocate(MSG_LEN);
        b.putLong(this.sourceGuid);
        // The address must be exactly 4 bytes. A longer one overflows the 16-byte buffer and
        // throws BufferOverflowException. A shorter one moves the port earlier, so fromBytes would
        // read the port from a different offset.
        b.put(address);
        b.putInt(port);
        return b.array();
    }

    public long getRemoteId() {
        return 1413490283152210177L;
    }

}
