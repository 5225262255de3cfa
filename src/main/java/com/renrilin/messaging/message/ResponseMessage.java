/*
 * Base response type that is encoded by compressing the whole object and, when decoded, links
 * itself to the state its request left in the session. Only the request id is serialized; the
 * context, originating request and receiver fields are transient and are filled only by fromBytes
 * from the session's message context for that id.
 */
package com.renrilin.messaging.message;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.Session;
import com.renrilin.utils.LangUtils;

/**
 * Base class for all response messages during client/server communication
 */
public abstract class ResponseMessage extends Message implements IResponseMessage
{
    private static final long serialVersionUID = 7115002442870644361L;

    // Serialized and transmitted - see toBytes().
    private long requestId;

    // Linked from the session's message context when the response arrives (see fromBytes).
    // IMPORTANT: These fields must always be transient!!!
    private transient Object context = null;
    private transient IRequestMessage request = null;
    
    private transient IMessageReceiver messageReceiver;
    private transient Object messageReceiverProxyTarget;

    public ResponseMessage()
    {
    }

    public long getRequestId()
    {
        return requestId;
    }

    public void setRequestId(long requestId)
    {
        this.requestId = requestId;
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
            IResponseMessage msg = (IResponseMessage)o;
            // The id is copied from the decoded copy first, since the context lookup below is
            // keyed by it.
            this.requestId = msg.getRequestId();

            fromObject(o);

            // A session must be set before fromBytes is called; otherwise this lookup fails and
            // the error is rethrown as DebugRuntimeException.
            Session.MessageContext ctx = getSession().getMessageContext(requestId);
            // When no context is stored for the id, the transient fields stay null and nothing is
            // removed.
            if (ctx != null)
            {
                this.context = ctx.getContext();
                this.request = ctx.getRequest();
                this.messageReceiver = ctx.getMessageReceiver();
                this.messageReceiverProxyTarget = ctx.getMessageReceiverProxyTarget();
                // The context is removed once copied, so only the first response decoded for that
                // id receives it; a later one with the same id finds no context.
                getSession().remove(new Long(requestId));
            }
        }
        catch (final Throwable e)
        {
            throw new DebugRuntimeException("Unable to deserialize " + LangUtils.getClassShortName(getClass()) + ", " +
                    e.getMessage(), e, new Object[] {this});
        }
    }

    public abstract void fromObject(Object o);

    public Object getContext()
    {
        return this.context;
    }

    public IRequestMessage getRequest()
    {
        return this.request;
    }
    
    public IMessageReceiver getMessageReceiver(){
        return this.messageReceiver;
    }
    
    public Object getMessageReceiverProxyTarget(){
        return this.messageReceiverProxyTarget;
    }

}
