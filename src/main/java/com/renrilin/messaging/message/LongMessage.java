/*
 * Serializes one long as eight bytes in ByteBuffer's default big-endian order, so both ends decode
 * the same value; subclasses add only their type.
 */
package com.renrilin.messaging.message;

import java.nio.ByteBuffer;

/**
 * A message carrying one long, sent as 8 bytes.
 */
public abstract class LongMessage extends Message
{
    private static final long serialVersionUID = 5240378245227410339L;

    private long value;

    public LongMessage()
    {
    }

    public LongMessage(long value)
    {
        this.value = value;
    }

    public long getValue()
    {
        return this.value;
    }

    @Override
    public byte[] toBytes()
    {
        return ByteBuffer.allocate(8).putLong(this.value).array();
    }

    @Override
    public void fromBytes(byte[] bytes)
    {
        // Fewer than eight bytes make getLong throw BufferUnderflowException; bytes after the
        // first eight are ignored.
        this.value = ByteBuffer.wrap(bytes).getLong();
    }

    @Override
    public int length()
    {
        return 8;
    }

    @Override
    public String toString()
    {
        return super.toString() + this.value;
    }
}
