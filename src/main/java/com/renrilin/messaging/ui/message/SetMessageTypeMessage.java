/*
 * A token message carrying a message type and a client session id, in that order. The two-argument
 * constructor hands both to TokenMessage as tokens, and fromBytes reads them back in the same
 * order; remote id is the serialVersionUID.
 */
package com.renrilin.messaging.ui.message;

import com.renrilin.messaging.message.TokenMessage;

import java.util.StringTokenizer;

/**
 * Sent by the UI client once connected: names the message type the client wants to receive, and
 * the client's own session id.
 */
public class SetMessageTypeMessage extends TokenMessage
{
    private static final long serialVersionUID = 3566148322385744923L;

    private String messageType;
    private long clientSessionId;

    /**
     * Used before fromBytes, which fills the fields; until then messageType is null and
     * clientSessionId is 0.
     */
    public SetMessageTypeMessage()
    {
    }

    public SetMessageTypeMessage(String messageType, long clientSessionId)
    {
        super(new Object[] { messageType, Long.valueOf(clientSessionId) });
        this.messageType = messageType;
        this.clientSessionId = clientSessionId;
    }

    public String getMessageType()
    {
        return this.messageType;
    }

    public long getClientSessionId()
    {
        return this.clientSessionId;
    }

    @Override
    public void fromBytes(byte[] bytes)
    {
        super.fromBytes(bytes);
        StringTokenizer tokens = getTokenizer();
        // With no tokenizer both fields keep their defaults, null and 0.
        if (tokens == null)
        {
            return;
        }
        // Missing tokens leave the field unchanged, so a single token sets only messageType.
        if (tokens.hasMoreTokens())
        {
            this.messageType = tokens.nextToken();
        }
        if (tokens.hasMoreTokens())
        {
            // A non-numeric token makes Long.parseLong throw NumberFormatException out of
            // fromBytes.
            this.clientSessionId = Long.parseLong(tokens.nextToken());
        }
    }

    public long getRemoteId()
    {
        return serialVersionUID;
    }
}
