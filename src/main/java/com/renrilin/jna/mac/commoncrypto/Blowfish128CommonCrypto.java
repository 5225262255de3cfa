/*
 * Reuses the Blowfish448 behavior with a native cryptor created by the 128-bit Blowfish call,
 * passing the whole key array length.
 */
package com.renrilin.jna.mac.commoncrypto;

import com.renrilin.crypto.CryptoException;

public class Blowfish128CommonCrypto extends Blowfish448CommonCrypto {
    public Blowfish128CommonCrypto(byte[] key) throws CryptoException {
        super(CommonCryptoLibrary.c42_cryptor_create_blowfish128(key, key.length));
    }
}
