/*
 * A checked IOException that a Control throws from check to stop work, so it passes through any
 * method that already declares IOException.
 */
package com.renrilin.io;

import java.io.IOException;

/**
 * Thrown by a {@link Control} to stop the work that checks it.
 */
public class ControlException extends IOException {

    private static final long serialVersionUID = 1L;

    public ControlException() {
        super();
    }

    public ControlException(String message) {
        super(message);
    }
}
