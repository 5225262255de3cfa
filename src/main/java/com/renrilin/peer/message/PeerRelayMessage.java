/*
 * Holds a target peer id, an originating peer id and an inner message, and converts itself to and
 * from bytes with Java serialization.
 */
package com.renrilin.peer.message;

import com.renrilin.io.Serializer;
import com.renrilin.messaging.IMessage;

import java.io.IOException;

public class PeerRelayMessage extends SuperPeerMessage
{
    private static final long serialVersionUID = 7299925946704862302L;
    private long              targetId;
    private long              sourceId;
    private IMessage          message;

    public PeerRelayMessage()
    {
    }

    /**
     * target_peer_id is the peer targeted to receive the inner message source_peer_id is the peer originating the
     * message
     * <p>
     * peer_relay_msg {target_peer_id, source_peer_id, inner_message}
     */
    public PeerRelayMessage(long targetId, long sourceId, IMessage message)
    {
        this.targetId = targetId;
        this.sourceId = sourceId;
        this.message = message;
    }

    /**
     * Gives the class-wide serialVersionUID constant, identical for every relay message whatever
     * its ids.
     */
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
     * The inner message is the only field with a setter; the two ids change only through the
     * constructor or fromBytes.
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
        // Returned only after an IOException from serialization has been printed, so callers must
        // check for null before sending.
        return null;
    }

    @Override
    public void fromBytes(byte[] bytes)
    {
        try
        {
            // Reads a separate object through the CLASSES filter and copies its three fields here,
            // since deserialization cannot load into an existing instance; on an IOException or
            // unknown class nothing here changes.
            PeerRelayMessage copy = (PeerRelayMessage) Serializer.unserialize(bytes, CLASSES);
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
