/*
 * An abstract message whose payload is one boolean, written as a single byte 1 or 0. Subclasses
 * give the message type.
 */
package com.renrilin.messaging.message;

/**
 * A message carrying one boolean, sent as a single byte.
 */
public abstract class BooleanMessage extends Message
{
    private static final long serialVersionUID = -3097712553338468741L;

    private boolean value;

    public BooleanMessage()
    {
    }

    public BooleanMessage(boolean value)
    {
        this.value = value;
    }

    public boolean getValue()
    {
        return this.value;
    }

    @Override
    public byte[] toBytes()
    {
        return new byte[] { (byte) (this.value ? 1 : 0) };
    }

    @Override
    public void fromBytes(byte[] bytes)
    {
        // Null or empty input reads as false, and any non-zero first byte reads as true.
        this.value = bytes != null && bytes.length > 0 && bytes[0] != 0;
    }

    @Override
    public int length()
    {
        return 1;
    }

    @Override
    public String toString()
    {
        // Appends the value directly after the superclass text, with no separator.
        return super.toString() + this.value;
    }
}
