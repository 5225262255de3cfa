/*
 * A checked exception, carrying only a message, for an entry that an ExpiringCache rejects.
 */
package com.renrilin.utils;

/**
 * Thrown when an entry cannot be put into an ExpiringCache.
 */
public class InvalidEntryException extends Exception {

    private static final long serialVersionUID = 2204566414371542014L;

    public InvalidEntryException(String message) {
        super(message);
    }
}
