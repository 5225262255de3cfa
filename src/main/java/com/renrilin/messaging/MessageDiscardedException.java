/*
 * Signals that a message was discarded rather than sent. Session.sendMessage catches it and only
 * logs a warning, so it never propagates out of that method.
 */
package com.renrilin.messaging;

/**
 * Thrown when a message is discarded instead of being sent.
 */
public class MessageDiscardedException extends MessageException
{
	private static final long serialVersionUID = -6106702385946168861L;

	public MessageDiscardedException()
    {
        super();
    }

    public MessageDiscardedException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public MessageDiscardedException(String message)
    {
        super(message);
    }

    public MessageDiscardedException(Throwable cause)
    {
        super(cause);
    }
}
