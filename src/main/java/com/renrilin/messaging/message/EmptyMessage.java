/*
 * An abstract message with no payload. It sends zero bytes and ignores whatever it receives.
 */
package com.renrilin.messaging.message;

/**
 * A message without payload: its type alone is the information.
 */
public abstract class EmptyMessage extends Message
{
    private static final long serialVersionUID = 2616336120934402358L;

    /**
     * A single shared zero-length array returned by every toBytes call.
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
}
