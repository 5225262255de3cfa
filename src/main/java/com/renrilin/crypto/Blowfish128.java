/*
 * All behaviour comes from Blowfish448; this class only fixes the key length argument at
 * KEYLEN_128_BIT.
 */
package com.renrilin.crypto;

/**
 * Blowfish with a key of at most 128 bits; a longer key is cut to its first 16 bytes. Its data is readable by
 * {@link Blowfish128Crypto} with the same key.
 */
public class Blowfish128 extends Blowfish448 {

    public static final int KEYLEN_128_BIT = 128;

    public Blowfish128(byte[] initKeyData) {
        super(initKeyData, KEYLEN_128_BIT);
    }
}
