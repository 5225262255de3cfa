/*
 * Stand-in for jtux's UErrorException (the jtux POSIX-for-Java library, which no package registry serves):
 * a failed system call with its errno, where one is known.
 */
package jtux;

public class UErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errno;

    public UErrorException(String message, int errno, Throwable cause) {
        super(message, cause);
        this.errno = errno;
    }
}
