/*
 * A MessageException that means the channel is closed, so callers can catch this case apart from
 * other failures.
 */
package com.renrilin.messaging;

/**
 * The channel a message was sent on is closed.
 */
public class MessagingClosed extends MessageException
{
    private static final long serialVersionUID = -2418467003921640386L;

    public MessagingClosed(String message)
    {
        super(message);
    }

    public MessagingClosed(String message, Throwable cause)
    {
        super(message, cause);
    }
}
