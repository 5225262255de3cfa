/*
 * Response type encoded through Message's TinySerializer path, with its encoding methods final so
 * subclasses cannot replace them. Unlike ResponseMessage, it looks up the request context in the
 * session on every call and never removes it.
 */
package com.renrilin.messaging.message;

import com.renrilin.messaging.Session;

public abstract class TinyResponseMessage extends Message implements IResponseMessage
{
    private static final long serialVersionUID = 8231879635129943042L;

    private long requestId;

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
        return super.toBytes();
    }

    public final void fromBytes(byte[] bytes)
    {
        super.fromBytes(bytes);
    }

    public Object getContext()
    {
        // Needs a session set; the lookup is keyed by requestId, and a missing context yields
        // null.
        Session.MessageContext ctx = getSession().getMessageContext(requestId);
        return ctx != null ? ctx.getContext() : null;
    }

    public IRequestMessage getRequest()
    {
        Session.MessageContext ctx = getSession().getMessageContext(requestId);
        return ctx != null ? ctx.getRequest() : null;
    }
}
