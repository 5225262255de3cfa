/*
 * AES-256 cryptor whose native side adds a random 16-byte IV on encryption, so ciphertext carries
 * one extra block. The size methods account for that block, and the ByteBuffer decrypt is
 * overridden to leave the output position unchanged.
 */
package com.renrilin.jna.win.crypto;

import com.renrilin.crypto.CryptoException;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import java.nio.ByteBuffer;

/**
 * AES 256-bit Cryptor that encrypts with a randomized IV (16 bytes).
 */
public class AES256RandomIVCryptor extends CryptoCryptor {

    protected final Pointer cryptor;

    public AES256RandomIVCryptor(byte[] keyBytes) throws CryptoException {
        if (keyBytes.length < 32) {
            throw new CryptoException("keyBytes is too small");
        }
        cryptor = CryptoLibrary.CreateAES256RandomIVCryptor(keyBytes, new WinDef.DWORD(32)); // we would expect this
        // to be 32*8 = 256 bit
        // key
        if (cryptor == null) {
            throw new CryptoException("unable to create cryptor from keyBytes");
        }
    }

    @Override
    public int decrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
        int originalOutputPosition = output.position();
        int bytesWritten = super.decrypt(input, output);
        // Unlike the base version, the position ends where it started, so the caller reads the
        // plaintext from its original position. The bytes written stay in the buffer.
        output.position(originalOutputPosition); // Reset position after. Leaves data, just resets values
        return bytesWritten;
    }

    @Override
    protected Pointer getCryptor() {
        return cryptor;
    }

    @Override
    public int getBlockSizeInBytes() {
        return 16;
    }

    @Override
    public int getEncryptOutputSize(int inputLen) {
        // Pads to the next block, then adds 16 IV bytes: 20 gives 12+20+16 = 48, and 32 gives
        // 16+32+16 = 64.
        return 16 - (inputLen % 16) + inputLen + 16;
    }

    @Override
    public int getDecryptOutputSize(int inputLen) {
        if (inputLen % 16 == 0) {
            // Drops the 16-byte IV block: 48 gives 32, and an input of exactly 16 gives 0.
            return inputLen - 16;
        }
        // Rounds a non-multiple down to a block, with at least 16: 20 gives 16, and 40 gives 32.
        return Math.max(16, inputLen - (inputLen % 16));
    }
}
