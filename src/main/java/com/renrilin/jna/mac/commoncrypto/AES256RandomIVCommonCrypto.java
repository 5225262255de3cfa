/*
 * Wraps a native AES-256 cryptor created in random-IV mode. The size arithmetic allows one extra
 * 16-byte block on top of padded plaintext. Encryption follows CommonCryptor as is, but decryption
 * leaves the output buffer position where it started.
 */
package com.renrilin.jna.mac.commoncrypto;

import com.renrilin.crypto.CryptoException;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

public class AES256RandomIVCommonCrypto extends CommonCryptor {
    protected final Pointer cryptor;

    public AES256RandomIVCommonCrypto(byte[] keyBytes) throws CryptoException {
        if (keyBytes.length < 32) {
            throw new CryptoException("keyBytes is too small");
        }

        cryptor = CommonCryptoLibrary.c42_cryptor_create_aes256_random_iv(keyBytes, 32);

        if (cryptor == null) {
            throw new CryptoException("unable to create cryptor from keyBytes");
        }
    }

    @Override
    public int decrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
        // Unlike the base class, this leaves output at its starting position: callers read the
        // plaintext from there and use the returned count as its length.
        int originalOutputPosition = output.position();
        int bytesWritten = super.decrypt(input, output);
        output.position(originalOutputPosition);
        return bytesWritten;
    }

    @Override
    public int getEncryptOutputSize(int inputLength) {
        // Pads to a block and adds one more block: 20 gives 12 + 20 + 16 = 48, and 32 gives 64.
        return 16 - (inputLength % 16) + inputLength + 16;
    }

    @Override
    public int getDecryptOutputSize(int inputLength) {
        if (inputLength % 16 == 0) {
            // Removes the extra block: 48 gives 32.
            return inputLength - 16;
        }

        // Unaligned input is floored to a block, but never below 16: 40 gives 32.
        return Math.max(16, inputLength - (inputLength % 16));
    }

    @Override
    protected Pointer getCryptor() {
        return cryptor;
    }

    @Override
    public int getBlockSizeInBytes() {
        return 16;
    }
}
