/*
 * Static front end that turns raw key bytes into a Blowfish128Crypto and runs encryption,
 * decryption and size queries with it, optionally passing data through CompressUtility first or
 * afterwards. Crypto instances are kept in one process-wide cache keyed by a ByteArray wrapper of
 * the key, so calls whose wrappers compare equal reuse one instance and its two locked ciphers
 * instead of rebuilding them. The compressing variants come in matching pairs: encryptObject with
 * decryptObject, and compressAndEncrypt with decryptAndUncompress, each reversing the other's
 * order of steps.
 */
package com.renrilin.crypto;

import com.renrilin.io.CompressUtility;
import com.renrilin.utils.ByteArray;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class Blowfish128CryptoUtility {

	/**
	 * Shared by all callers for the life of the class; nothing ever removes entries, so every key
	 * used keeps its instance.
	 */
	private static BlowfishCache blowfishCache = new BlowfishCache();

	/**
	 * This method will use a Blowfish object generated from the supplied <code>key</code> to decrypt the given <code>bytesToDecrypt</code>
	 * then it will deserialize the bytes into an object.
	 * 
	 * @param key
	 *            The key to use in decrypting the supplied <code>bytesToDecrypt</code>
	 * @param bytesToDecrypt
	 *            The bytes to decrypt, that represent an object
	 * @return The object created by decrypting and uncompressing the supplied bytes.
	 * @throws java.io.IOException
	 * @throws ClassNotFoundException
	 * @throws com.renrilin.crypto.CryptoException
	 */
    public static Object decryptObject(byte[] key, byte[] bytesToDecrypt) throws IOException, ClassNotFoundException,
			CryptoException {
		// Inverse of encryptObject: the bytes are decrypted first and the resulting plaintext is
		// handed to CompressUtility.
		return CompressUtility.uncompressObject(decrypt(key, bytesToDecrypt));
	}

	/**
	 * This method will use a Blowfish object generated from the supplied <code>key</code> to encrypt the given <code>objectToEncrypt</code>.
	 * 
	 * @param key
	 *            The key to use in encrypting the supplied <code>objectToEncrypt</code>.
	 * @param objectToEncrypt
	 *            The object to encrypt into a byte array
	 * @return A bytes array representing the object supplied (compressed and encrypted with blowfish)
	 * @throws IOException
	 * @throws com.renrilin.crypto.CryptoException
	 */
    public static byte[] encryptObject(byte[] key, Object objectToEncrypt) throws IOException, CryptoException {
		// Compression runs on the plaintext before encryption, so the bytes returned must go back
		// through decryptObject.
		return encrypt(key, CompressUtility.compressObject(objectToEncrypt));
	}

	/**
	 * This method will use a Blowfish object generated from the supplied <code>key</code> to decrypt the given <code>bytesToDecrypt</code>
	 * 
	 * @param key
	 *            The key to use in decrypting the supplied <code>bytesToDecrypt</code>
	 * @param bytesToDecrypt
	 *            The bytes to decrypt
	 * @return The decrypted bytes.
	 * @throws com.renrilin.crypto.CryptoException
	 */
    public static byte[] decrypt(byte[] key, byte[] bytesToDecrypt) throws CryptoException {
		// Looks up or builds the cached instance; a key longer than 16 bytes is trimmed inside
		// Blowfish128Crypto, but its cache entry is keyed on the untrimmed array.
		Blowfish128Crypto blowfish = blowfishCache.getInstance(key);
		return blowfish.decrypt(bytesToDecrypt);
	}

	/**
	 * Decrypts a block of data.
	 * 
	 * @param key
	 *            The key to use in decrypting the supplied <code>input</code>
	 * @param input
	 *            The encrypted message.
	 * @param output
	 *            The output buffer. It should be getDecryptOutputSize(key, input.remaining()) bytes long.
	 * @return int The actual number of bytes written to the 'output' buffer.
	 * @throws com.renrilin.crypto.CryptoException
	 */
    public static int decrypt(byte[] key, ByteBuffer input, ByteBuffer output) throws CryptoException {
		Blowfish128Crypto blowfish = blowfishCache.getInstance(key);
		// Uses the cached instance's decrypting cipher, so this call waits while another thread
		// decrypts with the same instance.
		return blowfish.decrypt(input, output);
	}

	/**
	 * The output size when decrypting inputLen bytes. This is slightly less than the input since we must remove blocking.
	 * 
	 * @param key
	 *            The key to use in decrypting
	 * @param inputLen
	 *            The length of the encrypted message to decrypt.
	 * @return The maximum output size required to decrypt an inputLen sized chunk of data.
	 * @throws com.renrilin.crypto.CryptoException
	 */
    public static int getDecryptOutputSize(byte[] key, int inputLen) throws CryptoException {
		Blowfish128Crypto blowfish = blowfishCache.getInstance(key);
		// Asks the same cached instance, so the bound matches what decrypt with this key produces.
		return blowfish.getDecryptOutputSize(inputLen);
	}

	/**
	 * This method will use a Blowfish object generated from the supplied <code>key</code> to encrypt the given <code>bytesToEncrypt</code>.
	 * 
	 * @param key
	 *            The key to use in encrypting the supplied <code>bytesToEncrypt</code>.
	 * @param bytesToEncrypt
	 *            The bytes to encrypt into a new byte array
	 * @return The encrypted bytes.
	 * @throws com.renrilin.crypto.CryptoException
	 */
    public static byte[] encrypt(byte[] key, byte[] bytesToEncrypt) throws CryptoException {
		Blowfish128Crypto blowfish = blowfishCache.getInstance(key);
		// 100 bytes encrypt to 104: PKCS5 padding fills out to the next multiple of 8.
		return blowfish.encrypt(bytesToEncrypt);
	}

	/**
	 * Encrypt an input message
	 * 
	 * @param key
	 *            The key to use in encrypting the supplied <code>input</code>.
	 * @param input
	 *            The plain text message to encrypt.
	 * @param output
	 *            The output buffer. It should be getEncryptOutputSize(key, input.remaining()) bytes long.
	 * @return int The actual number of bytes written to the 'output' buffer.
	 * @throws com.renrilin.crypto.CryptoException
	 */
    public static int encrypt(byte[] key, ByteBuffer input, ByteBuffer output) throws CryptoException {
		Blowfish128Crypto blowfish = blowfishCache.getInstance(key);
		return blowfish.encrypt(input, output);
	}

	/**
	 * The output size when encrypting inputLen bytes. This is different than the input since we block encrypt, using
	 * n times block size plus one padding block.
	 * 
	 * @param key
	 *            The keyData to generate the Blowfish from
	 * @param inputLen
	 *            The length of the plain text message to encrypt.
	 * @return The maximum output size required to encrypt an inputLen sized chunk of data.
	 * @throws com.renrilin.crypto.CryptoException
	 */
    public static int getEncryptOutputSize(byte[] key, int inputLen) throws CryptoException {
		Blowfish128Crypto blowfish = blowfishCache.getInstance(key);
		return blowfish.getEncryptOutputSize(inputLen);
	}

	/**
	 * This method will use a Blowfish object generated from the supplied <code>keyData</code> to decrypt and uncompress the given
	 * <code>bytes</code>.
	 * 
	 * @param keyData
	 *            The bytes to use to generate a Blowfish to use in decrypting the <code>bytes</code>
	 * @param bytes
	 *            The bytes to decrypt and uncompress
	 * @return The decrypted and uncompressed bytes
	 * @throws com.renrilin.crypto.CryptoException
	 * @throws IOException
	 */
    public static byte[] decryptAndUncompress(byte[] keyData, byte[] bytes) throws CryptoException, IOException {
		// Reverse of compressAndEncrypt: decrypt with the cached instance for this key, then
		// CompressUtility.uncompress the plaintext.
		return CompressUtility.uncompress(Blowfish128CryptoUtility.decrypt(keyData, bytes));
	}

	/**
	 * This method will use a Blowfish object generated from the supplied <code>keyData</code> to compress and encrypt the given
	 * <code>bytes</code>.
	 * 
	 * @param keyData
	 *            The bytes to use to generate a Blowfish to use in encrypting the <code>bytes</code>
	 * @param bytes
	 *            The bytes to compress and encrypt.
	 * @return The compressed and encrypted bytes.
	 * @throws com.renrilin.crypto.CryptoException
	 * @throws IOException
	 */
    public static byte[] compressAndEncrypt(byte[] keyData, byte[] bytes) throws CryptoException, IOException {
		// Compression runs on the plaintext before encryption, so the matching read path is
		// decryptAndUncompress.
		return Blowfish128CryptoUtility.encrypt(keyData, CompressUtility.compress(bytes));
	}

	/**
	 * Keeps one Blowfish128Crypto per key wrapper, built on first use. getInstance is synchronized
	 * so that two threads asking for the same new key don't both build and insert an instance, and
	 * the HashMap is never changed concurrently.
	 */
	private static class BlowfishCache {

		private final HashMap<ByteArray, Blowfish128Crypto> cache = new HashMap<ByteArray, Blowfish128Crypto>();

		public synchronized Blowfish128Crypto getInstance(byte[] key) {
			// A new wrapper is built on every call, so lookups depend on ByteArray's equals and
			// hashCode.
			ByteArray mapKey = new ByteArray(key);
			Blowfish128Crypto blowfish = cache.get(mapKey);
			if (blowfish == null) {
				// If construction throws a RuntimeException for unusable key data, nothing is
				// cached, so the next call with that key tries again.
				blowfish = new Blowfish128Crypto(key);
				cache.put(mapKey, blowfish);
			}
			return blowfish;
		}
	}
}
