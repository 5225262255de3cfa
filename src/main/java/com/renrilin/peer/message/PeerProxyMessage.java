/*
 * Carries an inner message from a source peer to a target peer named by id, and round-trips itself
 * through Java serialization, returning null or leaving its fields unchanged when that fails.
 */
package com.renrilin.peer.message;

import com.renrilin.io.Serializer;
import com.renrilin.messaging.IMessage;

import java.io.IOException;

public class PeerProxyMessage extends SuperPeerMessage
{
    private static final long serialVersionUID = -5323264388309887597L;
    private long              targetId;
    private long              sourceId;
    private IMessage          message;

    public PeerProxyMessage()
    {
    }

    /**
     * The order is target, then source, then message; the message reference is stored as given,
     * not copied.
     */
    public PeerProxyMessage(long targetId, long sourceId, IMessage message)
    {
        this.targetId = targetId;
        this.sourceId = sourceId;
        this.message = message;
    }

    public long getRemoteId()
    {
        return serialVersionUID;
    }

    public final long getTargetId()
    {
        return targetId;
    }

    public final long getSourceId()
    {
        return sourceId;
    }

    public final IMessage getMessage()
    {
        return message;
    }

    /**
     * Swaps only the inner message; the target and source ids are untouched.
     */
    public final void setMessage(IMessage message)
    {
        this.message = message;
    }

    @Override
    public byte[] toBytes()
    {
        try
        {
            return Serializer.serialize(this);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void fromBytes(byte[] bytes)
    {
        try
        {
            // The inner message is restored along with the envelope, so its classes must also pass
            // CLASSES, or the whole read fails and this object stays as it was.
            PeerProxyMessage copy = (PeerProxyMessage) Serializer.unserialize(bytes, CLASSES);
            this.message = copy.message;
            this.targetId = copy.targetId;
            this.sourceId = copy.sourceId;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }
}
