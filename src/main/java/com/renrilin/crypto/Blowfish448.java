/*
 * Encrypts and decrypts with Blowfish in CBC mode with padding through the BlowfishCBCWithPadding
 * implementation, allowing keys of up to 448 bits. The constructor trims the key bytes to
 * keySizeInBits / 8 and builds one encrypting and one decrypting instance from the same key and a
 * fixed vector. Each operation locks the instance for its direction, so encryptions run one at a
 * time, and so do decryptions. The array-returning variants size their output with
 * getEncryptOutputSize or getDecryptOutputSize; padding errors from decryption pass through
 * unwrapped, and other failures become CryptoException. generateKey produces key bytes from the
 * JCE KeyGenerator.
 */
package com.renrilin.crypto;

import com.renrilin.crypto.blowfishj.BlowfishCBCWithPadding;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

/**
 * Blowfish helper methods. Pair encrypt/decrypt requires the caller to provide the input and output buffer.
 * Simple encrypt/decrypt will just include buffers with the call.
 */
public class Blowfish448 {

	/**
	 * Upper limit in bits for keySizeInBits and generateKey, and the value is448 compares against.
	 */
	public static final int KEYLEN_448_BIT = 448;

	private static final String BLOWFISH = "Blowfish";
	private static final IvParameterSpec IV_PARAMETERS = new IvParameterSpec(new byte[] { 12, 34, 56, 78, 90, 87, 65, 43 });
	/**
	 * Holds the requested size, not the number of key bytes used: with 10 key bytes and
	 * keySizeInBits 448 this is still 448 and is448 returns true.
	 */
	private final int keySizeInBits;

	private BlowfishCBCWithPadding encryptionCipher;
	private BlowfishCBCWithPadding decryptionCipher;

	/**
	 * Creates a blowfish object with provided keyData.
	 *
	 * @param initKeyData
	 *            Initial key data
	 */
	public Blowfish448(byte[] initKeyData) {
		// Derives the size from the array length: 56 bytes gives 448, while 60 bytes gives 480 and
		// is rejected. A null array throws NullPointerException here.
		this(initKeyData, initKeyData.length * 8);
	}

	/**
	 * Creates a blowfish object using at most keySizeInBits bits of the provided key data.
	 *
	 * @param initKeyData
	 *            Initial key data
	 * @param keySizeInBits
	 *            The key size in bits, at most 448
	 */
	public Blowfish448(byte[] initKeyData, int keySizeInBits) {
		try {
			// Checked only when assertions are enabled; otherwise a null array fails at
			// initKeyData.length below, and that exception is wrapped.
			assert initKeyData != null;

			// Thrown inside the try, so the caller receives it as the cause of the CRYPTO ERROR
			// RuntimeException. There is no lower bound: a negative size makes the trim below
			// allocate a negative-length array, and that exception is wrapped as well.
			if (keySizeInBits > KEYLEN_448_BIT) {
				throw new RuntimeException("Invalid keySizeInBits=" + keySizeInBits);
			} else {
				this.keySizeInBits = keySizeInBits;
			}

			// Integer division drops leftover bits, so keySizeInBits 130 keeps 16 bytes, the same
			// as 128.
			int max = keySizeInBits / 8;
			if (initKeyData.length > max) {
				// Trim to maximum key size
				byte[] tmp = new byte[max];
				System.arraycopy(initKeyData, 0, tmp, 0, max);
				initKeyData = tmp;
			}

			// Invalid parameters cause exceptions, e.g. key too short
			encryptionCipher = new BlowfishCBCWithPadding(initKeyData, IV_PARAMETERS.getIV());
			decryptionCipher = new BlowfishCBCWithPadding(initKeyData, IV_PARAMETERS.getIV());

		} catch (Exception e) {
			throw new RuntimeException("CRYPTO ERROR: ", e);
		}
	}

	public int getKeySizeInBits() {
		return keySizeInBits;
	}

	public boolean is448() {
		return getKeySizeInBits() == KEYLEN_448_BIT;
	}

	/**
	 * Encrypt an input message.
	 *
	 * @param input
	 *            The plain text message to encrypt.
	 * @param inputOffset
	 *            The offset in the input chunk where data begins.
	 * @param inputLen
	 *            The length of the data in the input chunk
	 * @param output
	 *            The output buffer. It should be getEncryptOutputSize(inputLen) bytes long.
	 * @param outputOffset
	 *            The position in the output buffer where encrypted data is written beginning
	 * @return int The actual number of bytes written to the 'output' buffer.
	 * @throws com.renrilin.crypto.CryptoException
	 */
	public final int encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CryptoException {
		try {
			synchronized (encryptionCipher) {
				// encryptFinal takes the length last, after the output offset, unlike this
				// method's parameter order.
				return encryptionCipher.encryptFinal(input, inputOffset, output, outputOffset, inputLen);
			}
		} catch (Exception e) {
			throw new CryptoException("CRYPTO ERROR: ", e);
		}
	}

	/**
	 * Encrypt an input message.
	 *
	 * @param input
	 *            The plain text message to encrypt.
	 * @param inputOffset
	 *            The offset in the input chunk where data begins.
	 * @param inputLen
	 *            The length of the data in the input chunk
	 * @return byte[] the encrypted data
	 * @throws com.renrilin.crypto.CryptoException
	 */
	public final byte[] encrypt(byte[] input, int inputOffset, int inputLen) throws CryptoException {
		try {
			synchronized (encryptionCipher) {
				// Sizing and encrypting happen under one lock, and the whole array of
				// getEncryptOutputSize(inputLen) bytes is returned; encryptFinal's byte count
				// isn't used.
				int outputSize = encryptionCipher.getEncryptOutputSize(inputLen);
				byte[] output = new byte[outputSize];
				encryptionCipher.encryptFinal(input, inputOffset, output, 0, inputLen);
				return output;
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
	 * @return byte[] the encrypted data
	 * @throws com.renrilin.crypto.CryptoException
	 */
	public final byte[] encrypt(byte[] input) throws CryptoException {
		// A null input throws NullPointerException here, outside any try, so it isn't wrapped in
		// CryptoException.
		return encrypt(input, 0, input.length);
	}

	/**
	 * The output size when encrypting encryptInputLen bytes. This is different than the input since we block encrypt, using
	 * n times block size plus one padding block.
	 *
	 * @param inputLen
	 *            The length of the plain text message to encrypt.
	 * @return The maximum output size required to encrypt an inputLen sized chunk of data.
	 * @throws com.renrilin.crypto.CryptoException
	 */
	public final int getEncryptOutputSize(int inputLen) throws CryptoException {
		// There is no try here, so unchecked exceptions from getEncryptOutputSize reach the caller
		// unwrapped.
		synchronized (encryptionCipher) {
			return encryptionCipher.getEncryptOutputSize(inputLen);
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
	 * @throws BlowfishCBCWithPadding.InvalidPaddingException
	 * @throws com.renrilin.crypto.CryptoException
	 */
	public final int decrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws BlowfishCBCWithPadding.InvalidPaddingException, CryptoException {
		try {
			synchronized (decryptionCipher) {
				return decryptionCipher.decryptFinal(input, inputOffset, output, outputOffset, inputLen);
			}
		} catch (BlowfishCBCWithPadding.InvalidPaddingException e) {
			throw e;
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
	 * @return byte[] the decrypted data
	 * @throws com.renrilin.crypto.CryptoException
	 */
	public final byte[] decrypt(byte[] input, int inputOffset, int inputLen) throws BlowfishCBCWithPadding.InvalidPaddingException,
			CryptoException {
		try {
			synchronized (decryptionCipher) {
				int outputSize = decryptionCipher.getDecryptOutputSize(inputLen);
				byte[] output = new byte[outputSize];
				// decryptFinal returns the plaintext length, which can be less than outputSize
				// once padding is removed; the copy below keeps only that many bytes.
				int numDec = decryptionCipher.decryptFinal(input, inputOffset, output, 0, inputLen);

				// Trim off non-data
				byte[] result = new byte[numDec];
				System.arraycopy(output, 0, result, 0, numDec);
				return result;
			}
		} catch (BlowfishCBCWithPadding.InvalidPaddingException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoException("CRYPTO ERROR: ", e);
		}
	}

	/**
	 * Decrypts a block of data.
	 *
	 * @param input
	 *            The encrypted message.
	 * @return byte[] the decrypted data
	 * @throws com.renrilin.crypto.CryptoException
	 * @throws BlowfishCBCWithPadding.InvalidPaddingException
	 */
	public final byte[] decrypt(byte[] input) throws BlowfishCBCWithPadding.InvalidPaddingException, CryptoException {
		return decrypt(input, 0, input.length);
	}

	/**
	 * The output size when decrypting inputLen bytes. This is slightly less than the input since we must remove blocking.
	 *
	 * @param inputLen
	 *            The length of the encrypted message to decrypt input.
	 * @return The maximum output size required to decrypt an inputLen sized chunk of data.
	 * @throws com.renrilin.crypto.CryptoException
	 */
	public final int getDecryptOutputSize(int inputLen) throws CryptoException {
		synchronized (decryptionCipher) {
			return decryptionCipher.getDecryptOutputSize(inputLen);
		}
	}

	/**
	 * Generates a Blowfish key with the specified keysize.
	 *
	 * @param keysize
	 *            keysize to generate
	 * @return generated key in byte[]
	 */
	public static final byte[] generateKey(int keysize) {
		// Accepts 128 through 448 inclusive; the range is checked before the JCE is called, so 64
		// or 512 throw here.
		if(keysize < 128 || keysize > KEYLEN_448_BIT) {
			throw new RuntimeException("Invalid keysize=" + keysize);
		}
		try {
			KeyGenerator keygen = KeyGenerator.getInstance(BLOWFISH);
			keygen.init(keysize);
			// getEncoded yields the raw key bytes, keysize / 8 of them, for example 56 for 448, in
			// the form the Blowfish448 constructors take.
			return keygen.generateKey().getEncoded();
		} catch (NoSuchAlgorithmException e) {
			// Only the message of the cause is kept; the NoSuchAlgorithmException itself isn't
			// attached.
			throw new RuntimeException("Unable to generate Blowfish key, " + e.getMessage());
		}
	}
}
