/*
 * Declares a symmetric cipher that works on complete messages in one call. It is offered for whole
 * arrays, array slices, caller-supplied arrays and ByteBuffers. Before the calls that write into
 * an existing array or buffer, callers size that output with getEncryptOutputSize or
 * getDecryptOutputSize. The array-returning forms allocate their own result.
 */
package com.renrilin.crypto;

import java.nio.ByteBuffer;

/**
 * A cipher for both directions with one key: whole messages are encrypted and decrypted.
 */
public interface ICipherPair {

    /**
     * Size of the key the implementation works with, in bits.
     */
    public int getKeySizeInBits();

    /** @return the most bytes encrypting inputLength bytes can give */
    public int getEncryptOutputSize(int inputLength);

    /** @return the most bytes decrypting inputLength bytes can give */
    public int getDecryptOutputSize(int inputLength);

    public byte[] encrypt(byte[] input) throws CryptoException;

    public byte[] encrypt(byte[] input, int inputOffset, int inputLength) throws CryptoException;

    /** @return the number of bytes written to output */
    public int encrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
        throws CryptoException;

    /** Encrypts the remaining bytes of input into output at its position; @return the number of bytes written */
    public int encrypt(ByteBuffer input, ByteBuffer output) throws CryptoException;

    public byte[] decrypt(byte[] input) throws CryptoException;

    public byte[] decrypt(byte[] input, int inputOffset, int inputLength) throws CryptoException;

    /** Decrypts the remaining bytes of input into output at its position; @return the number of bytes written */
    public int decrypt(ByteBuffer input, ByteBuffer output) throws CryptoException;
}
