/*
 * A checked exception, with or without a message, that a pool throws when it is not in a state to
 * give out items.
 */
package com.renrilin.utils.pool;

/**
 * Thrown when a pool cannot give out items because it is not in a good state.
 */
public class ConnectionFailedException extends Exception
{
    private static final long serialVersionUID = -2370862862787632950L;

    public ConnectionFailedException()
    {
        super();
    }

    public ConnectionFailedException(String message)
    {
        super(message);
    }
}
