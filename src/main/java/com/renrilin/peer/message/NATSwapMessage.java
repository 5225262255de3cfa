/*
 * Carries a NAT id, a target peer id and a source peer id as three big-endian longs in a 24-byte
 * array. toBytes and fromBytes must keep the same order, and main checks the round trip.
 */
package com.renrilin.peer.message;

import java.nio.ByteBuffer;

public class NATSwapMessage extends NATMessage
{
    private static final long serialVersionUID = 7294703794532240920L;
    private static final int  MSG_LEN    = Long.SIZE / 8 + Long.SIZE / 8 + Long.SIZE / 8;
    private long              sourceId;
    
    public NATSwapMessage () {
    }

    /**
     * Argument order is natId, sourceId, targetId, but the wire order is natId, targetId,
     * sourceId; for example, new NATSwapMessage(1111, 1234, 5678) writes 1111, 5678, 1234.
     */
    public NATSwapMessage (long natId, long sourceId, long targetId) {
        super(natId, targetId);
        setSourceId(sourceId);
    }

    public long getRemoteId()
    {
        return serialVersionUID;
    }

    public synchronized long getSourceId()
    {
        return sourceId;
    }

    public synchronized void setSourceId(long sourceId)
    {
        this.sourceId = sourceId;
    }

    @Override
    public void fromBytes(byte[] bytes)
    {
        // Reads three longs; an array shorter than 24 bytes makes ByteBuffer throw
        // BufferUnderflowException.
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        super.setNatId(buf.getLong());
        super.setTargetPeerId(buf.getLong());
        this.setSourceId(buf.getLong());
    }

    @Override
    public byte[] toBytes()
    {
        ByteBuffer buf = ByteBuffer.allocate(MSG_LEN);
        buf.putLong(super.getNatId());
        buf.putLong(super.getTargetPeerId());
        buf.putLong(getSourceId());
        return buf.array();
    }
    
    public static void main(String[] args) {
        NATSwapMessage msg = new NATSwapMessage(1111, 1234, 5678);
        byte[] bytes = msg.toBytes();
        NATSwapMessage msg2 = new NATSwapMessage();
        msg2.fromBytes(bytes);
        System.out.println(""+(msg.getNatId() == msg2.getNatId()));
        System.out.println(""+(msg.getTargetPeerId() == msg2.getTargetPeerId()));
        System.out.println(""+(msg.getSourceId() == msg2.getSourceId()));
    }
}
