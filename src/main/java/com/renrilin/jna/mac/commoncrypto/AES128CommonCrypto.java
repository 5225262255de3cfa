/*
 * Wraps a native AES-128 cryptor created from the first 16 key bytes. It supplies the block size,
 * key size and output-size arithmetic that CommonCryptor uses to size its buffers.
 */
package com.renrilin.jna.mac.commoncrypto;

import com.renrilin.crypto.CryptoException;
import com.sun.jna.Pointer;

@Deprecated
public class AES128CommonCrypto extends CommonCryptor {

    private final Pointer cryptor;

    public AES128CommonCrypto(byte[] keyBytes) throws CryptoException {
        // Longer keys are accepted, but the native call is told the length is 16.
        if (keyBytes.length < 16) {
            throw new CryptoException("keyBytes is too small");
        }
        cryptor = CommonCryptoLibrary.c42_cryptor_create_aes128(keyBytes, 16);

        if (cryptor == null) {
            throw new CryptoException("unable to create cryptor from keyBytes");
        }
    }

    @Override
    protected Pointer getCryptor() {
        return cryptor;
    }

    /**
     * Always adds 1 to 16 bytes, so aligned input grows by a whole block: 16 gives 32 and 20 gives
     * 32.
     */
    @Override
    public int getEncryptOutputSize(int inputLength) {
        // assume we are always taking into account block ciphering, which is the main
        // use case for this class.
        return inputLength + (16 - (inputLength % 16));
    }

    @Override
    public int getDecryptOutputSize(int inputLength) {
        // Block-aligned ciphertext keeps its length. Otherwise the result rounds up to the next
        // block, with at least one block: 20 gives 32.
        if (inputLength % 16 == 0) {
            return inputLength;
        }

        return Math.max(16, inputLength + (16 - (inputLength % 16)));
    }

    @Override
    public int getBlockSizeInBytes() {
        return 16;
    }

    @Override
    public int getKeySizeInBits() {
        return 128;
    }
}
