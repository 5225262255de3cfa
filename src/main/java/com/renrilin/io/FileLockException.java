/*
 * A checked IOException with a fixed message and no cause, thrown when a lock on a file cannot be
 * obtained.
 */
package com.renrilin.io;

import java.io.IOException;

/**
 * Thrown when a lock on a file cannot be obtained.
 */
public class FileLockException extends IOException {

    private static final long serialVersionUID = 1L;

    public FileLockException() {
        super("Unable to lock file");
    }
}
