/*
 * Declares the response side of request matching. A response carries the id of the request it
 * answers, and exposes that request, its context object and the receiver or proxy target that
 * should be given the response.
 */
package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiver;

/**
 * The answer to an IRequestMessage. When it arrives it is linked to the session's context of its
 * request (see Session.sendRequest).
 */
public interface IResponseMessage extends IMessage
{
    public long getRequestId();

    public void setRequestId(long requestId);

    public Object getContext();

    public IRequestMessage getRequest();

    /**
     * The receiver given with the request, or null.
     */
    public IMessageReceiver getMessageReceiver();

    /**
     * The object whose receive methods take the response instead of the proxy's own target, or
     * null.
     */
    public Object getMessageReceiverProxyTarget();
}
