/*
 * Wraps a native AES-256 cryptor keyed from the first 32 key bytes. Padding is on by default and
 * can be turned off. The usePadding flag chosen at construction both configures the native cryptor
 * and drives the output-size arithmetic, so the two stay consistent.
 */
package com.renrilin.jna.mac.commoncrypto;

import com.renrilin.crypto.CryptoException;
import com.sun.jna.Pointer;

@Deprecated
public class AES256CommonCrypto extends CommonCryptor {
    protected final Pointer cryptor;

    protected final boolean usePadding;

    public AES256CommonCrypto(byte[] keyBytes) throws CryptoException {
        this(keyBytes, true);
    }

    public AES256CommonCrypto(byte[] keyBytes, boolean usePadding) throws CryptoException {
        if (keyBytes.length < 32) {
            throw new CryptoException("keyBytes is too small");
        }
        this.usePadding = usePadding;
        cryptor = CommonCryptoLibrary.c42_cryptor_create_aes256(keyBytes, 32, this.usePadding);

        if (cryptor == null) {
            throw new CryptoException("unable to create cryptor from keyBytes");
        }
    }

    @Override
    protected Pointer getCryptor() {
        return cryptor;
    }

    @Override
    public int getEncryptOutputSize(int inputLength) {
        // With padding, 32 bytes become 48 and 33 bytes become 48. Without padding, the ciphertext
        // length equals the input length.
        return usePadding ? inputLength + (16 - (inputLength % 16)) : inputLength;
    }

    @Override
    public int getDecryptOutputSize(int inputLength) {
        if (inputLength % 16 == 0) {
            return inputLength;
        }

        // Unpadded decryption keeps the input length, so a 20-byte input yields 20 rather than 32.
        if (!usePadding) {
            return inputLength;
        }

        return Math.max(16, inputLength + (16 - (inputLength % 16)));
    }

    @Override
    public int getBlockSizeInBytes() {
        return 16;
    }
}
