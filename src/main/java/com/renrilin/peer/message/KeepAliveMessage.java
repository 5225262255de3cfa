/*
 * Discardable peer message with no content: toBytes always returns one zero byte and fromBytes
 * ignores its input, so only its type matters.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.IDiscardableMessage;

public final class KeepAliveMessage extends PeerMessage implements IDiscardableMessage
{
    private static final long serialVersionUID = 4342302263113621836L;

    @Override
    public void fromBytes(byte[] bytes)
    {
    }

    @Override
    public byte[] toBytes()
    {
        return new byte[1];
    }

    public long getRemoteId()
    {
        return serialVersionUID;
    }
}
