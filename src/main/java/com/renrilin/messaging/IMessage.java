/*
 * The contract for messages sent through a Session. A message turns itself into bytes and back,
 * names its type with an id shared by both sides, keeps a link to its session, and reports a size
 * used to measure queued data.
 */
package com.renrilin.messaging;

import java.io.Serializable;

/**
 * A message sent through a Session. The message provider writes toBytes() on the wire and builds
 * the message again on the other side with fromBytes().
 */
public interface IMessage extends Serializable
{
    /**
     * The session the message was sent or received through.
     */
    public Session getSession();

    public void setSession(Session session);

    /**
     * The id of the message type, the same on both sides (most types return their
     * serialVersionUID).
     */
    public long getRemoteId();

    public byte[] toBytes();

    /**
     * Fills an instance the receiving side created, so it must read exactly what toBytes writes.
     */
    public void fromBytes(byte[] bytes);

    /**
     * Number of bytes the message stands for, used to measure queued data; 0 when unknown.
     */
    public int length();
}
