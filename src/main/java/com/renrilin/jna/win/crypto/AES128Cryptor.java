/*
 * Wraps a native AES-128 cryptor handle for the shared CryptoCryptor encrypt and decrypt logic.
 * The constructor gets the handle from CryptoLibrary, getCryptor hands it to the base class, and
 * the size methods tell the base class how large to make its output buffers.
 */
package com.renrilin.jna.win.crypto;

import com.renrilin.crypto.CryptoException;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

/**
 * AES 128-bit Cryptor
 */
@Deprecated
public class AES128Cryptor extends CryptoCryptor {

    private final Pointer cryptor;

    public AES128Cryptor(byte[] keyBytes) throws CryptoException {
        // The native call is told the key is 16 bytes, so a longer array is accepted but a shorter
        // one is rejected before any native call.
        if (keyBytes.length < 16) {
            throw new CryptoException("keyBytes is too small");
        }
        cryptor = CryptoLibrary.CreateAES128Cryptor(keyBytes, new WinDef.DWORD(16)); // we would expect this to be a 16*8=128
        // bit key
        if (cryptor == null) {
            throw new CryptoException("unable to create cryptor from keyBytes");
        }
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
        // Always adds 1 to 16 bytes of room: 20 gives 32, and 32 gives 48, so an exact block
        // multiple still gains a full block.
        return inputLen + (16 - (inputLen % 16));
    }

    @Override
    public int getDecryptOutputSize(int inputLen) {
        if (inputLen % 16 == 0) {
            return inputLen;
        }
        // Non-multiples round up to the next block, with at least 16: 5 gives 16, and 20 gives 32.
        return Math.max(16, inputLen + (16 - (inputLen % 16)));
    }

}
