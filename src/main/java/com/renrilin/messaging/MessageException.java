/*
 * Checked exception for a message that could not be sent or handled, carrying an optional text and
 * cause.
 */
package com.renrilin.messaging;

/**
 * A message could not be sent or handled.
 */
public class MessageException extends Exception
{
    private static final long serialVersionUID = 4390857217623118062L;

    public MessageException()
    {
        super();
    }

    public MessageException(String message)
    {
        super(message);
    }

    public MessageException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public MessageException(Throwable cause)
    {
        super(cause);
    }
}
