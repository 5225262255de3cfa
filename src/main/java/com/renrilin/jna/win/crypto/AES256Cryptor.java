/*
 * Wraps a native AES-256 cryptor whose padding can be switched off. The usePadding choice is fixed
 * at construction, passed to the native factory, and also read by the size methods the base class
 * uses to size its buffers, so both sides agree.
 */
package com.renrilin.jna.win.crypto;

import com.renrilin.crypto.CryptoException;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

/**
 * AES 256-bit Cryptor
 */
@Deprecated
public class AES256Cryptor extends CryptoCryptor {

    protected final Pointer cryptor;
    /**
     * Set once per instance and never changed, so the native cryptor and the size calculations
     * always see the same value.
     */
    protected final boolean usePadding;

    public AES256Cryptor(byte[] keyBytes) throws CryptoException {
        this(keyBytes, true);
    }

    public AES256Cryptor(byte[] keyBytes, boolean usePadding) throws CryptoException {
        // The native call is told the key is 32 bytes, so longer arrays pass and shorter ones are
        // rejected before any native call.
        if (keyBytes.length < 32) {
            throw new CryptoException("keyBytes is too small");
        }
        this.usePadding = usePadding;
        cryptor = CryptoLibrary.CreateAES256Cryptor(keyBytes, new WinDef.DWORD(32), this.usePadding); // we would expect this
        // to be 32*8 = 256 bit
        // key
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
        // With padding, 20 gives 32 and 32 gives 48. Without padding, the output is the same
        // length as the input.
        if (usePadding) {
            return inputLen + (16 - (inputLen % 16));
        } else {
            return inputLen;
        }
    }

    @Override
    public int getDecryptOutputSize(int inputLen) {
        if (inputLen % 16 == 0) {
            return inputLen;
        }
        // Reached only for lengths that are not multiples of 16. Without padding the length is
        // returned unchanged, so 20 stays 20.
        if (!usePadding) {
            return inputLen;
        }
        return Math.max(16, inputLen + (16 - (inputLen % 16)));
    }
}
