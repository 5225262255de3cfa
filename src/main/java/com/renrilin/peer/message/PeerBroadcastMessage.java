/*
 * Wraps an inner message together with the id of the peer it came from, and turns itself into
 * bytes and back through Java serialization.
 */
package com.renrilin.peer.message;

import com.renrilin.io.Serializer;
import com.renrilin.messaging.IMessage;

import java.io.IOException;

public class PeerBroadcastMessage extends SuperPeerMessage
{
    private static final long serialVersionUID = 1659448599881832828L;
    private long              sourceId;
    private IMessage          message;

    public PeerBroadcastMessage()
    {
    }

    public PeerBroadcastMessage(long sourceId, IMessage message)
    {
        this.sourceId = sourceId;
        this.message = message;
    }

    /**
     * Returns the class's fixed serialVersionUID, so every instance gives the same value whatever
     * its fields hold.
     */
    public long getRemoteId()
    {
        return serialVersionUID;
    }

    public final long getSourceId()
    {
        return sourceId;
    }

    public final IMessage getMessage()
    {
        return message;
    }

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
        // Reached only when serializing threw; the caller gets null instead of an exception.
        return null;
    }

    @Override
    public void fromBytes(byte[] bytes)
    {
        try
        {
            // Fields are copied from a freshly deserialized object because deserializing cannot
            // fill this one in place; if anything throws, this object keeps its old values.
            PeerBroadcastMessage copy = (PeerBroadcastMessage) Serializer.unserialize(bytes, CLASSES);
            this.message = copy.message;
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
