/*
 * Asks for a peer to be found by id, carrying the id of the peer that built the request and of the
 * peer that first asked, and round-trips itself through Java serialization.
 */
package com.renrilin.peer.message;

import com.renrilin.io.Serializer;

import java.io.IOException;

public class PeerLocateMessage extends SuperPeerMessage
{
    private static final long serialVersionUID = -8279344609069057073L;
    // The remote peerGuid to locate
    private long              toFindId;
    // The guid of the peer creating this find msg
    private long              sourceId;
    private long              requestingId;             // The guid of the original requesting peer

    public PeerLocateMessage()
    {
    }

    /**
     * Arguments go in the order target, creator, original requester; all three are longs, so a
     * swapped pair still compiles.
     */
    public PeerLocateMessage(long toFindId, long sourceId, long requestingId)
    {
        this.toFindId = toFindId;
        this.sourceId = sourceId;
        this.requestingId = requestingId;
    }

    public long getRemoteId()
    {
        return serialVersionUID;
    }

    public long getToFindId()
    {
        return toFindId;
    }

    public long getSourceId()
    {
        return sourceId;
    }

    public long getRequestingId()
    {
        return requestingId;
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
        // Null signals that serialization threw; the stack trace is printed and the exception is
        // not rethrown.
        return null;
    }

    @Override
    public void fromBytes(byte[] bytes)
    {
        try
        {
            // Deserializes with the CLASSES filter, then copies all three ids into this object; a
            // failure leaves the previous ids in place, and bytes holding another message type
            // raise a ClassCastException, which is not caught here.
            PeerLocateMessage copy = (PeerLocateMessage) Serializer.unserialize(bytes, CLASSES);
            this.toFindId = copy.toFindId;
            this.sourceId = copy.sourceId;
            this.requestingId = copy.requestingId;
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
