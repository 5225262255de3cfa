/*
 * Holds a pair of DESede ciphers, one per direction, both initialised once in the constructor from
 * a 24-byte key derived from the given one. Each encrypt or decrypt is then a single doFinal call.
 * getCopy lets a Pool build further instances from the same key bytes.
 */
package com.renrilin.crypto;

import com.renrilin.utils.Pool;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (DESede, ECB, PKCS5 padding) with the JDK's provider. A key shorter than 24 bytes is repeated to fill
 * it (16 bytes give two-key triple DES). Not thread safe: use one instance per thread at a time.
 */
public class TripleDES implements Pool.Poolable {

    private static final String DESEDE = "DESede";
    private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";
    private static final int KEY_LEN = 24;

    /**
     * Kept only so getCopy can build a new instance from the same key.
     */
    private final byte[] key;
    private final Cipher encryptCipher;
    private final Cipher decryptCipher;

    public TripleDES(byte[] key) {
        this.key = key;
        try {
            byte[] full = new byte[KEY_LEN];
            for (int i = 0; i < KEY_LEN; i++) {
                // The key is cycled to 24 bytes: a 16-byte key k gives k[0..15] then k[0..7], and
                // an 8-byte key repeats three times. An empty key makes the modulo throw
                // ArithmeticException, which this catch does not handle.
                full[i] = key[i % key.length];
            }
            SecretKeySpec spec = new SecretKeySpec(full, DESEDE);
            encryptCipher = Cipher.getInstance(TRANSFORMATION);
            encryptCipher.init(Cipher.ENCRYPT_MODE, spec);
            decryptCipher = Cipher.getInstance(TRANSFORMATION);
            decryptCipher.init(Cipher.DECRYPT_MODE, spec);
        } catch (GeneralSecurityException e) {
            // Setup failures become unchecked, so neither the constructor nor getCopy declares a
            // checked exception.
            throw new RuntimeException("CRYPTO ERROR: ", e);
        }
    }

    /**
     * @return a new instance with the same key, for another pool slot
     */
    public Object getCopy() {
        return new TripleDES(key);
    }

    public byte[] encrypt(byte[] input) throws CryptoException {
        try {
            // doFinal resets the cipher after each call, so the same instance is ready for the
            // next message.
            return encryptCipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Error encrypting data", e);
        }
    }

    public byte[] decrypt(byte[] input) throws CryptoException {
        try {
            return decryptCipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            // Input that is not a whole number of 8-byte blocks, or padding that does not check
            // out, ends up here.
            throw new CryptoException("Error decrypting data", e);
        }
    }
}
