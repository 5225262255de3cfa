/*
 * Declares the request id a sender sets so the matching response can be found.
 */
package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;

/**
 * A message that expects a response carrying the same request id.
 */
public interface IRequestMessage extends IMessage
{
    public long getRequestId();

    public void setRequestId(long requestId);
}
