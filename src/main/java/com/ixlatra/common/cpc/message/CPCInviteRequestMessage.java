package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.PeerMessage;

import java.nio.ByteBuffer;

/**
 * A request message to the CPC to notify (aka invite) any computers already connected to begin a backup with the sending
 * computer.
 */
public class CPCInviteRequestMessage extends PeerMessage implements ICPCMessage {

    private static final long serialVersionUID = 7485006959805720588L;

    /**
     * Layout is 8 + 4 bytes, big-endian. toBytes and fromBytes must keep the guid before the port.
     */
    private static final int MSG_LEN = 12; // targetGuid: 8, port: 4

    private long targetGuid;
    private int port;

    public CPCInviteRequestMessage() {
    }

    public CPCInviteRequestMessage(long targetGuid, int port) {
        this.targetGuid = targetGuid;
        this.port = port;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public int getPort() {
        return port;
    }

    /**
     * Needs at least 12 bytes, and any trailing bytes are ignored.
     */
    @Override
    public void fromBytes(byte[] bytes) {
        final ByteBuffer b = ByteBuffer.wrap(bytes);
        this.targetGuid = b.getLong();
        this.port = b.getInt();
    }

    @Override
    public byte[] toBytes() {
        final ByteBuffer b = ByteBuffer.allocate(MSG_LEN);
        b.putLong(this.targetGuid);
        b.putInt(this.port);
        return b.array();
    }

    public long getRemoteId() {
        return 7485006959805720588L;
    }

}
