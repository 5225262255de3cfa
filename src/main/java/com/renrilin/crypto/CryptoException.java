/*
 * Checked exception raised by the cipher classes when encrypting or decrypting fails, with an
 * optional underlying cause.
 */
package com.renrilin.crypto;

/**
 * A failure to encrypt or decrypt.
 */
public class CryptoException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
