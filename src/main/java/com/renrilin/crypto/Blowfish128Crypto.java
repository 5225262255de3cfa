/*
 * Encrypts and decrypts byte arrays and ByteBuffers with the JCE Blowfish cipher in CBC mode with
 * PKCS5 padding, using one key and one fixed initialization vector for the object's lifetime. The
 * constructor builds the key from the given bytes, trimmed to 16, or generates a 128-bit key, and
 * then initializes one encrypting and one decrypting Cipher. Every operation calls doFinal on the
 * cipher for its direction while holding that cipher's monitor, so each call is one complete
 * message. Failures in operations are wrapped in CryptoException, and failures in construction are
 * wrapped in RuntimeException.
 */
package com.renrilin.crypto;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A Blowfish encryption utility class using Blowfish/CBC/PKCS5Padding with a key of at most 128 bits. Allows the encryption and
 * decryption of arbitrarily sized byte arrays. Encryption and decryption each use a single cipher instance, guarded by synchronization.
 * Please carefully review the documentation on the getEncryptOutputSize() and getDecryptOutputSize() methods when supplying output buffers.
 */
public class Blowfish128Crypto {

	private static final String BLOWFISH = "Blowfish";
	private static final String ALG_MODE_PADDING = "Blowfish/CBC/PKCS5Padding";
	/**
	 * Both ciphers are initialized with this one vector, so ciphertext from any instance built
	 * with the same key decrypts here without an IV carried alongside it.
	 */
	private static final IvParameterSpec IV_PARAMETERS = new IvParameterSpec(new byte[] { 12, 34, 56, 78, 90, 87, 65, 43 });

	/**
	 * Set once in the constructor and shared by both ciphers.
	 */
	private SecretKey skey;
	private Cipher encryptionCipher;
	private Cipher decryptionCipher;

	public Blowfish128Crypto() {
		this(null);
	}

	/**
	 * Creates a blowfish object with either specified or generated 128 bit secret key
	 * 
	 * @param initKeyData
	 *            Initial key data.
	 *            If keyData is null a new key is generated.
	 *            If keyData is longer than 128 bits, the first 128 bits are used to initialize the key.
	 */
	public Blowfish128Crypto(byte[] initKeyData) {
		try {
			// addProvider returns -1 and changes nothing when SunJCE is already installed; if
			// getProvider finds none it returns null, addProvider throws, and the constructor ends
			// in the RuntimeException below.
			Security.addProvider(Security.getProvider("SunJCE"));
			if (initKeyData != null) {
				// 16 bytes is 128 bits; longer key data keeps only its first 16 bytes, so a
				// 20-byte array loses its last 4.
				int max = 16;
				if (initKeyData.length > max) {
					// Trim to maximum key size
					byte[] tmp = new byte[max];
					System.arraycopy(initKeyData, 0, tmp, 0, max);
					initKeyData = tmp;
				}
				// Could throw exception if too short
				skey = new SecretKeySpec(initKeyData, BLOWFISH);
			} else {
				KeyGenerator kgen = KeyGenerator.getInstance(BLOWFISH);
				// The no-argument constructor comes here, and because skey has no accessor, the
				// generated key stays inside this object.
				kgen.init(128);
				skey = kgen.generateKey();
			}
			// Separate ciphers per direction let an encryption and a decryption run at the same
			// time, since each method locks only its own cipher.
			encryptionCipher = initCipher(Cipher.ENCRYPT_MODE);
			decryptionCipher = initCipher(Cipher.DECRYPT_MODE);
		} catch (Exception e) {
			throw new RuntimeException("CRYPTO ERROR: ", e);
		}
	}

	private Cipher initCipher(int mode) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException,
			InvalidAlgorithmParameterException {
		// Cipher objects are not thread-safe, which is why every use below holds this instance's
		// monitor.
		Cipher cipher = Cipher.getInstance(ALG_MODE_PADDING);
		cipher.init(mode, skey, IV_PARAMETERS);
		return cipher;
	}

	/**
	 * Encrypt an input message
	 * 
	 * @param input
	 *            The plain text message to encrypt.
	 * @return byte[] The encrypted message.
	 * @throws CryptoException
	 */
	public byte[] encrypt(byte[] input) throws CryptoException {
		try {
			synchronized (encryptionCipher) {
				// doFinal treats the whole input as one message and afterwards resets the cipher
				// to its initialized key and IV, so the next call starts fresh; 13 bytes of input
				// come out as 16, padded to the next multiple of the 8-byte block.
				return encryptionCipher.doFinal(input);
			}
		} catch (Exception e) {
			throw new CryptoException("CRYPTO ERROR: ", e);
		}
	}

	/**
	 * Encrypt an input message
	 * 
	 * @param input
	 *            The plain text message to encrypt.
	 * @param inputOffset
	 *            The offset in the input chunk where data begins
	 * @param inputLen
	 *            The length of the data in the input chunk
	 * @param output
	 *            The output buffer. It should be getEncryptOutputSize(inputLen) bytes long.
	 * @param outputOffset
	 *            The position in the output buffer where encrypted data is written beginning
	 * @return int The actual number of bytes written to the 'output' buffer.
	 * @throws CryptoException
	 */
	public int encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CryptoException {
		try {
			synchronized (encryptionCipher) {
				// Writes into the caller's array at outputOffset; if fewer than
				// getEncryptOutputSize(inputLen) bytes remain there, doFinal throws
				// ShortBufferException, which reaches the caller as CryptoException.
				return encryptionCipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
			}
		} catch (Exception e) {
			throw new CryptoException("CRYPTO ERROR: ", e);
		}
	}

	/**
	 * Encrypt an input message
	 * 
	 * @param input
	 *            The plain text message to encrypt.
	 * @param output
	 *            The output buffer. It should be getEncryptOutputSize(input.remaining()) bytes long.
	 * @return int The actual number of bytes written to the 'output' buffer.
	 * @throws com.renrilin.crypto.CryptoException
	 */
	public int encrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
		try {
			synchronized (encryptionCipher) {
				// Reads input from its position to its limit and writes at output's position,
				// advancing both buffers; too little room in output also ends in
				// ShortBufferException.
				return encryptionCipher.doFinal(input, output);
			}
		} catch (Exception e) {
			throw new CryptoException("CRYPTO ERROR: ", e);
		}
	}

	/**
	 * The output size when encrypting encryptInputLen bytes. This is different than the input since we block encrypt, using
	 * n times block size plus one padding block.
	 * 
	 * @param inputLen
	 *            The length of the plain text message to encrypt.
	 * @return The maximum output size required to encrypt an inputLen sized chunk of data.
	 * @throws CryptoException
	 */
	public int getEncryptOutputSize(int inputLen) throws CryptoException {
		try {
			synchronized (encryptionCipher) {
				// With PKCS5 padding a full padding block is added whenever the length is already
				// a multiple of 8: 0 or 7 gives 8, and 8 gives 16.
				return encryptionCipher.getOutputSize(inputLen);
			}
		} catch (Exception e) {
			throw new CryptoException("CRYPTO ERROR: ", e);
		}
	}

	/**
	 * Decrypts a block of data.
	 * 
	 * @param encData
	 *            The encrypted message.
	 * @return byte[] The decrypted message. The decrypted text is never longer than encryptInput.
	 * @throws CryptoException
	 */
	public byte[] decrypt(byte[] encData) throws CryptoException {
		try {
			synchronized (decryptionCipher) {
				// Data whose length isn't a multiple of 8 gives IllegalBlockSizeException, and an
				// invalid final padding gives BadPaddingException; both reach the caller as
				// CryptoException.
				return decryptionCipher.doFinal(encData);
			}
		} catch (Exception e) {
			throw new CryptoException("CRYPTO ERROR: ", e);
		}
	}

	/**
	 * Decrypts a block of data.
	 * 
	 * @param input
	 *            The encrypted message.
	 * @param inputOffset
	 *            The offset in encyptInput that the encrypted data begins
	 * @param inputLen
	 *            The length of the encrypted data
	 * @param output
	 *            The output buffer. It should be getDecryptOutputSize(inputLen) bytes long.
	 * @param outputOffset
	 *            The position in the output buffer where decrypted data is written beginning
	 * @return int The actual number of bytes written to the 'output' buffer.
	 * @throws CryptoException
	 */
	public int decrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CryptoException {
		try {
			synchronized (decryptionCipher) {
				// PKCS5 strips between 1 and 8 padding bytes, so the returned count is 1 to 8 less
				// than inputLen: 16 encrypted bytes yield 8 to 15 bytes of plaintext.
				return decryptionCipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
			}
		} catch (Exception e) {
			throw new CryptoException("CRYPTO ERROR: ", e);
		}
	}

	/**
	 * Decrypts a block of data.
	 * 
	 * @param input
	 *            The encrypted message.
	 * @param output
	 *            The output buffer. It should be getDecryptOutputSize(input.remaining()) bytes long.
	 * @return int The actual number of bytes written to the 'output' buffer.
	 * @throws CryptoException
	 */
	public int decrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
		try {
			synchronized (decryptionCipher) {
				return decryptionCipher.doFinal(input, output);
			}
		} catch (Exception e) {
			throw new CryptoException("CRYPTO ERROR: ", e);
		}
	}

	/**
	 * The output size when decrypting inputLen bytes. This is slightly less than the input since we must remove blocking.
	 * 
	 * @param inputLen
	 *            The length of the encrypted message to decrypt.
	 * @return The maximum output size required to decrypt an inputLen sized chunk of data.
	 * @throws CryptoException
	 */
	public int getDecryptOutputSize(int inputLen) throws CryptoException {
		try {
			synchronized (decryptionCipher) {
				// The padding length is known only once the last block is decrypted, so this is an
				// upper bound; the real count comes back from decrypt.
				return decryptionCipher.getOutputSize(inputLen);
			}
		} catch (Exception e) {
			throw new CryptoException("CRYPTO ERROR: ", e);
		}
	}
}
