// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.io;

/** A failure of a file-system call. */
public class FileSystemException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileSystemException(String message) {
        super(message);
    }
}
