/*
 * Carries one target GUID as an 8-byte message. toBytes writes the long big-endian into a fixed
 * buffer, and fromBytes reads it back from the start of the given array.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.PeerMessage;

import java.nio.ByteBuffer;

public class CPCSpecialInviteRequestMessage extends PeerMessage implements ICPCMessage {

    private static final long serialVersionUID = -7688589648583920952L;

    private static final int MSG_LEN = 8;

    private long targetGuid;

    public CPCSpecialInviteRequestMessage() {
    }

    public CPCSpecialInviteRequestMessage(long targetGuid) {
        this.targetGuid = targetGuid;
    }

    public long getTargetGuid() {
        return this.targetGuid;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes);
        // Only the first eight bytes are read. A shorter array makes ByteBuffer throw
        // BufferUnderflowException, and any extra bytes are ignored.
        this.targetGuid = b.getLong();
    }

    @Override
    public byte[] toBytes() {
        ByteBuffer b = ByteBuffer.allocate(MSG_LEN);
        b.putLong(this.targetGuid);
        return b.array();
    }

    public long getRemoteId() {
        // Returns the serialVersionUID constant as the remote id, so both values come from the
        // same number.
        return serialVersionUID;
    }
}
