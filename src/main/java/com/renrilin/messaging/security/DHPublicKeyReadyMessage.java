/*
 * A DH message with no body. It always serializes to zero bytes, ignores incoming bytes, and
 * reports its serialVersionUID as its remote id.
 */
package com.renrilin.messaging.security;

/**
 * Tells the other side that this side has built the session cipher from the exchanged keys.
 */
public class DHPublicKeyReadyMessage extends DHMessage
{
    private static final long serialVersionUID = -2937703245478122311L;

    /**
     * One shared zero-length array, so toBytes never allocates.
     */
    private static final byte[] EMPTY = new byte[0];

    @Override
    public byte[] toBytes()
    {
        return EMPTY;
    }

    @Override
    public void fromBytes(byte[] bytes)
    {
    }

    @Override
    public long getRemoteId()
    {
        return serialVersionUID;
    }
}
