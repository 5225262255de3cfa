/*
 * Peer message whose only state is a guid, written by toBytes and read by fromBytes as a fixed
 * eight-byte array.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.PeerMessage;

import java.nio.ByteBuffer;

/**
 * Carries the guid of the source client, serialized as a single long.
 */
public class CPCSpecialInviteMessage extends PeerMessage implements ICPCSourceMessage {
    private static final long serialVersionUID = -415790305998295530L;

    /**
     * Byte size of one long, the full message length.
     */
    private static final int MSG_LEN = 8;

    private long sourceGuid;

    public CPCSpecialInviteMessage() {
    }

    public CPCSpecialInviteMessage(long sourceGuid) {
        this.sourceGuid = sourceGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes);
        // Reads the first eight bytes in big-endian order; fewer bytes throw
        // BufferUnderflowException, and extra bytes are ignored.
        sourceGuid = b.getLong();
    }

    @Override
    public byte[] toBytes() {
        ByteBuffer b = ByteBuffer.allocate(MSG_LEN);
        // ByteBuffer writes big-endian by default, so guid 1 becomes seven zero bytes followed by
        // 0x01.
        b.putLong(sourceGuid);
        return b.array();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
