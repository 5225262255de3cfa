/*
 * Wraps two JDK Blowfish CBC ciphers, one per direction, set up once with the same key and IV. It
 * encrypts and decrypts whole messages into caller-supplied arrays, which callers size first with
 * getEncryptOutputSize or getDecryptOutputSize. A padding failure on decrypt is reported as
 * InvalidPaddingException, a CryptoException, so callers can tell it apart from other cipher
 * errors.
 */
package com.renrilin.crypto.blowfishj;

import com.renrilin.crypto.CryptoException;

import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in CBC mode with PKCS5 padding, each call a whole message starting from the same IV. Uses the JDK's
 * Blowfish, which takes keys of 32 to 448 bits. Not thread safe: callers synchronize on the instance.
 */
public class BlowfishCBCWithPadding {

    private static final String BLOWFISH = "Blowfish";
    private static final String TRANSFORMATION = "Blowfish/CBC/PKCS5Padding";
    public static final int BLOCK_SIZE = 8;

    private final SecretKeySpec key;
    private final IvParameterSpec iv;
    private final Cipher encryptCipher;
    private final Cipher decryptCipher;

    public BlowfishCBCWithPadding(byte[] key, byte[] iv) throws GeneralSecurityException {
        this.key = new SecretKeySpec(key, BLOWFISH);
        this.iv = new IvParameterSpec(iv);
        this.encryptCipher = Cipher.getInstance(TRANSFORMATION);
        this.encryptCipher.init(Cipher.ENCRYPT_MODE, this.key, this.iv);
        this.decryptCipher = Cipher.getInstance(TRANSFORMATION);
        this.decryptCipher.init(Cipher.DECRYPT_MODE, this.key, this.iv);
    }

    /**
     * @return the encrypted size of inputLen bytes: whole blocks plus one block of padding at most
     */
    public int getEncryptOutputSize(int inputLen) {
        // PKCS5 always adds 1 to 8 bytes, so the result is the next multiple of 8 above inputLen:
        // 13 gives 16, and 16 gives 24.
        return (inputLen / BLOCK_SIZE + 1) * BLOCK_SIZE;
    }

    /**
     * @return the most bytes decrypting inputLen bytes can give
     */
    public int getDecryptOutputSize(int inputLen) {
        // Padding removal only shortens the data, so the plaintext is never longer than the
        // ciphertext.
        return inputLen;
    }

    /**
     * Encrypts a whole message.
     * 
     * @return the number of bytes written to output
     */
    public int encryptFinal(byte[] input, int inputOffset, byte[] output, int outputOffset, int inputLen)
        throws GeneralSecurityException {
        // The argument order differs from doFinal's, which takes the length before the output
        // array. Output must have room for getEncryptOutputSize(inputLen) bytes from outputOffset;
        // otherwise ShortBufferException surfaces as a GeneralSecurityException.
        return encryptCipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    /**
     * Decrypts a whole message and removes its padding.
     * 
     * @return the number of bytes written to output
     * @throws InvalidPaddingException if the padding is wrong (most often a wrong key)
     */
    public int decryptFinal(byte[] input, int inputOffset, byte[] output, int outputOffset, int inputLen)
        throws InvalidPaddingException, GeneralSecurityException {
        try {
            // inputLen must be a multiple of 8, or IllegalBlockSizeException is thrown as a
            // GeneralSecurityException rather than as an InvalidPaddingException.
            return decryptCipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
        } catch (BadPaddingException e) {
            // doFinal resets the cipher even when it fails
            throw new InvalidPaddingException("Invalid padding: " + e.getMessage());
        }
    }

    /**
     * The padding of decrypted data is wrong, which usually means the data was encrypted with another key.
     */
    public static class InvalidPaddingException extends CryptoException {

        private static final long serialVersionUID = 1L;

        public InvalidPaddingException(String message) {
            super(message);
        }
    }
}
