/*
 * One Cipher is set up for each direction from the same key and IV. Each call runs doFinal, which
 * returns the cipher to its initialised state, so every call handles one complete message with the
 * same IV. Each direction locks only its own Cipher, so an encrypt and a decrypt can run at the
 * same time, while two encrypts cannot. The size methods give upper bounds that the ByteBuffer
 * methods check before they write.
 */
package com.renrilin.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An {@link ICipherPair} made with the JDK's providers (javax.crypto), e.g. "Blowfish/CBC/PKCS5Padding" with a fixed
 * IV. Each call is a whole message. Calls are synchronized per direction.
 */
public class CipherPair implements ICipherPair {

    private final byte[] key;
    private final int blockSize;
    private final Cipher encryptCipher;
    private final Cipher decryptCipher;

    /**
     * @param transformation e.g. "Blowfish/CBC/PKCS5Padding"
     * @param keyAlgorithm e.g. "Blowfish"
     * @param key the key bytes, used as given
     * @param iv the IV, or null for a mode without one
     */
    public CipherPair(String transformation, String keyAlgorithm, byte[] key, byte[] iv) throws CryptoException {
        try {
            // The clone means later changes to the caller's array do not reach this object;
            // getKeySizeInBits reports the clone's length.
            this.key = key.clone();
            SecretKeySpec spec = new SecretKeySpec(this.key, keyAlgorithm);
            // Two separate Cipher instances are needed because a Cipher carries state between init
            // and doFinal and cannot serve both modes at once.
            encryptCipher = Cipher.getInstance(transformation);
            decryptCipher = Cipher.getInstance(transformation);
            if (iv != null) {
                encryptCipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
                decryptCipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(iv));
            } else {
                encryptCipher.init(Cipher.ENCRYPT_MODE, spec);
                decryptCipher.init(Cipher.DECRYPT_MODE, spec);
            }
            // Cipher.getBlockSize returns 0 for a cipher that is not a block cipher; raising it to
            // 1 keeps getEncryptOutputSize from dividing by zero.
            blockSize = Math.max(1, encryptCipher.getBlockSize());
        } catch (GeneralSecurityException e) {
            // Any provider failure while building the pair, such as an unknown transformation or a
            // bad key, is wrapped in CryptoException.
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }

    /**
     * Fits a key to a size: a longer key is cut to its first sizeInBits/8 bytes; a shorter one is padded with zero
     * bytes when pad is true, else returned as it is.
     */
    public static byte[] getSizedKey(byte[] key, int sizeInBits, boolean pad) {
        if (key == null) {
            return null;
        }
        int size = sizeInBits / 8;
        // With 128 bits the target is 16 bytes. A 20-byte key is cut to its first 16 bytes. A
        // 10-byte key with pad gets 6 zero bytes appended. Without pad the caller's own array is
        // returned, not a copy.
        if (key.length > size || (pad && key.length < size)) {
            return Arrays.copyOf(key, size);
        }
        return key;
    }

    public int getKeySizeInBits() {
        return key.length * 8;
    }

    public int getEncryptOutputSize(int inputLength) {
        // An upper bound that always leaves room for one extra block. With an 8-byte block, 16
        // input bytes give (2 + 1) * 8 = 24 and 13 bytes give (1 + 1) * 8 = 16; with a block size
        // of 1 it is the input length plus 1.
        return (inputLength / blockSize + 1) * blockSize;
    }

    public int getDecryptOutputSize(int inputLength) {
        // Decryption never yields more bytes than it is given, so the input length works as the
        // bound.
        return inputLength;
    }

    public byte[] encrypt(byte[] input) throws CryptoException {
        return encrypt(input, 0, input.length);
    }

    public byte[] encrypt(byte[] input, int inputOffset, int inputLength) throws CryptoException {
        synchronized (encryptCipher) {
            try {
                return encryptCipher.doFinal(input, inputOffset, inputLength);
            } catch (GeneralSecurityException e) {
                throw new CryptoException("Error encrypting data", e);
            }
        }
    }

    public int encrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
        throws CryptoException {
        synchronized (encryptCipher) {
            try {
                return encryptCipher.doFinal(input, inputOffset, inputLength, output, outputOffset);
            } catch (GeneralSecurityException e) {
                throw new CryptoException("Error encrypting data", e);
            }
        }
    }

    public int encrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
        // The check uses the upper bound, not the real result size: 16 input bytes with an 8-byte
        // block need 24 bytes of room, even though the result may be shorter.
        if (output.remaining() < getEncryptOutputSize(input.remaining())) {
            throw new CryptoException("Remaining size of the output buffer is too small");
        }
        synchronized (encryptCipher) {
            try {
                // doFinal moves the input position to its limit and advances the output position
                // by the returned byte count.
                return encryptCipher.doFinal(input, output);
            } catch (GeneralSecurityException e) {
                throw new CryptoException("Error encrypting data", e);
            }
        }
    }

    public byte[] decrypt(byte[] input) throws CryptoException {
        return decrypt(input, 0, input.length);
    }

    public byte[] decrypt(byte[] input, int inputOffset, int inputLength) throws CryptoException {
        synchronized (decryptCipher) {
            try {
                return decryptCipher.doFinal(input, inputOffset, inputLength);
            } catch (GeneralSecurityException e) {
                throw new CryptoException("Error decrypting data", e);
            }
        }
    }

    public int decrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
        // The output buffer needs at least as many remaining bytes as the input; otherwise the
        // call fails before the cipher is touched.
        if (output.remaining() < getDecryptOutputSize(input.remaining())) {
            throw new CryptoException("Remaining size of the output buffer is too small");
        }
        synchronized (decryptCipher) {
            try {
                return decryptCipher.doFinal(input, output);
            } catch (GeneralSecurityException e) {
                throw new CryptoException("Error decrypting data", e);
            }
        }
    }
}
