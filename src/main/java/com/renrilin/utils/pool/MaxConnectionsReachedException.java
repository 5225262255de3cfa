/*
 * A checked exception with a message, for a pool checkout that waited too long.
 */
package com.renrilin.utils.pool;

/**
 * Thrown when every item of a pool stays checked out for longer than the caller waits.
 */
public class MaxConnectionsReachedException extends Exception
{
    private static final long serialVersionUID = 4581902215735508161L;

    public MaxConnectionsReachedException(String message)
    {
        super(message);
    }
}
