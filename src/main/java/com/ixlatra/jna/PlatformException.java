/*
 * A checked exception that carries only a message, used when a platform call fails or gives an
 * unusable result.
 */
package com.ixlatra.jna;

/**
 * A platform (libc) call failed or gave something that could not be used.
 */
public class PlatformException extends Exception {

    private static final long serialVersionUID = 1L;

    public PlatformException(String message) {
        super(message);
    }
}
