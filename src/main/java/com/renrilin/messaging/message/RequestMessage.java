/*
 * Base request type that carries a request id and is encoded by compressing the whole message
 * object. The id matches replies to requests: reply stamps it onto the response before sending it
 * through the request's session.
 */
package com.renrilin.messaging.message;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.messaging.MessageException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.UniqueId;

/**
 * Base class for all request messages during client/server communication
 */
public abstract class RequestMessage extends Message implements IRequestMessage
{
    private static final long serialVersionUID = 7951828946108840925L;

    // Serialized and transmitted - see toBytes().
    private long requestId;

    public RequestMessage()
    {
        // Every new request, including one built only to be filled by fromBytes, gets a fresh id;
        // fromBytes then overwrites it with the sender's id.
        requestId = UniqueId.generateId();
    }

    public long getRequestId()
    {
        return requestId;
    }

    public void setRequestId(long requestId)
    {
        this.requestId = requestId;
    }

    public void reply(IResponseMessage msg) throws MessageException
    {
        // RESPONSE messages sent back over a request/reply session must use
        // the same request ID that is in the request for that session.
        msg.setRequestId(this.requestId);
        super.reply(msg);
    }

    public final byte[] toBytes()
    {
        try
        {
            return CompressUtility.compressObject(this);
        }
        catch (final Throwable e)
        {
            throw new DebugRuntimeException("Unable to serialize " + LangUtils.getClassShortName(getClass()) + ", " +
                    e.getMessage(), e, new Object[] {this});
        }
    }

    public final void fromBytes(byte[] bytes)
    {
        try
        {
            Object o = CompressUtility.uncompressObject(bytes);
            // Bytes that decode to something other than a RequestMessage fail here with
            // ClassCastException, which is rethrown as DebugRuntimeException.
            RequestMessage msg = (RequestMessage)o;
            this.requestId = msg.getRequestId();
            // The decoded copy is a separate object and only requestId is copied above, so
            // fromObject is where each subclass copies its own fields from that copy into this
            // instance.
            fromObject(o);
        }
        catch (final Throwable e)
        {
            throw new DebugRuntimeException("Unable to deserialize " + LangUtils.getClassShortName(getClass()) + ", " +
                    e.getMessage(), e, new Object[] {this});
        }
    }
    
    public abstract void fromObject(Object o);

}
