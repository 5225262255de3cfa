/*
 * Base for messages that remember the session they arrived through and can answer over it. The
 * session field is transient, so it is not part of the serialized form and must be set again on
 * receipt with setSession before reply can work. toBytes and fromBytes default to TinySerializer
 * over the whole object, and subclasses replace them with their own encodings.
 */
package com.renrilin.messaging.message;

import com.renrilin.io.TinySerializer;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base IMessage implementation used to send data through a Session. Intended to be extended.
 */
public abstract class Message implements IMessage
{
    private static final long serialVersionUID = 3413645989100861846L;
    private static final Logger log = Logger.getLogger(Message.class.getName());

    private transient Session session;

    /**
     * Returns the session through which this message was received.
     */
    public Session getSession()
    {
        return session;
    }

    /**
     * Stores as transient the {@link Session} through which the message is received. This ensures that the session
     * does not get serialized in the message.
     */
    public void setSession(Session session)
    {
        this.session = session;
    }

    public void reply(IMessage replyMessage) throws MessageException
    {
        Session s = getSession();
        // reply needs a session that is set and still open; otherwise it throws MessageException
        // without sending.
        if (s == null)
        {
            throw new MessageException("Session is null");
        }
        else if (s.isClosed())
        {
            throw new MessageException("Session closed");
        }
        s.sendMessage(replyMessage);
    }

    public byte[] toBytes()
    {
        try
        {
            return TinySerializer.toByteArray(this);
        }
        catch (Exception e)
        {
            // Serialization failures are logged at INFO and turned into a null result instead of
            // being thrown.
            log.log(Level.INFO, "Exception in toBytes() in " + this + ", " + e, e);
            return null;
        }
    }

    public void fromBytes(byte[] bytes)
    {
        try
        {
            TinySerializer.fromByteArray(this, bytes);
        }
        catch (Exception e)
        {
            // On failure the fields keep whatever values they already had, and the error is only
            // logged.
            log.log(Level.INFO, "Exception in fromBytes() in " + this + ", " + e, e);
        }
    }

    public int length()
    {
        // Returns 0 unless a subclass overrides it; DirectMessageSender adds this value to its
        // queued byte count.
        return 0;
    }

    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("[");
        if (session != null)
        {
            buffer.append(session.getSessionId());
        }
        buffer.append("] ");
        return buffer.toString();
    }
}
