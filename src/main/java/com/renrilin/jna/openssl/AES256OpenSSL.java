/*
 * Encrypts and decrypts byte buffers with OpenSSL AES-256 CBC under a constant IV, and leaves
 * context setup and the native crypt loop to OpenSSLCipherPair. Each operation locks its own
 * cipher context and re-initializes it with the IV. It then checks that the output buffer has room
 * for the sized result and runs doCrypt with the matching encrypt or decrypt staging buffers.
 * Output sizing depends on whether padding is on.
 */
package com.renrilin.jna.openssl;

import com.renrilin.crypto.CryptoException;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Objects;

@Deprecated
public class AES256OpenSSL extends OpenSSLCipherPair {
	private static final byte[] IV = new byte[] { 121, 92, 86, 51, -103, 89, -93, -2,
			47, 51, 47, -82, -3, -107, -127, -116 };

	public AES256OpenSSL(byte[] key_bytes) throws CryptoException {
		this(Objects.requireNonNull(key_bytes), true);
	}

	public AES256OpenSSL(byte[] key_bytes, boolean usePadding) throws CryptoException {
		super(Objects.requireNonNull(key_bytes), usePadding, 32);
	}

	protected AES256OpenSSL(byte[] key_bytes, boolean usePadding, int keySizeInBytes) throws CryptoException {
		super(Objects.requireNonNull(key_bytes), usePadding, keySizeInBytes);
	}

	@Override
	public int getEncryptOutputSize(int length) {
		if (usePadding) {
			// Padding always adds 1 to 16 bytes: 20 gives 32, and 32 gives 48 because a whole
			// block of padding is appended.
			return length + (16 - length % 16);
		} else {
			return length;
		}
	}

	@Override
	public int getDecryptOutputSize(int length) {
		if (length % 16 == 0) {
			return length;
		}
		if (!usePadding) {
			return length;
		}
		// Only non-multiples of 16 with padding reach this line, and they are rounded up to the
		// next block: 20 gives 32.
		return Math.max(16, length + (16 - length % 16));
	}

	@Override
	public int getKeySizeInBits() {
		return 256;
	}

	@Override
	public int decrypt(ByteBuffer dec_buf, ByteBuffer enc_buf) throws CryptoException {
		Preconditions.checkNotNull(dec_buf);
		Preconditions.checkNotNull(enc_buf);
		// Despite its name, the first argument is the ciphertext source: all its remaining bytes
		// are decrypted into the second argument.
		return doDecrypt(dec_buf, dec_buf.remaining(), enc_buf);
	}

	@Override
	protected int doEncrypt(ByteBuffer dec_buf, int length, ByteBuffer enc_buf) throws CryptoException {
		Preconditions.checkNotNull(dec_buf);
		Preconditions.checkNotNull(enc_buf);
		synchronized (encCipher) {
			// The context is initialized again with the same IV before every call; 1 selects
			// encryption here and 0 selects decryption in doDecrypt.
			initializeContext(encCipher, IV, 1, false);

			// Reports the required and actual sizes, and goes through the inherited helper so the
			// context is reset before the exception is thrown.
			if (enc_buf.remaining() < getEncryptOutputSize(length)) {
				resetAndThrowCryptoException(encCipher, "Remaining size of the output buffer is too small. Required="
						+ getEncryptOutputSize(length) + " Actual=" + enc_buf.remaining());
			}
			int bytes_out = doCrypt(encCipher, dec_buf, length, enc_buf, encryptInputBuffer, encryptOutputBuffer);
			return bytes_out;
		}
	}

	@Override
	protected int doDecrypt(ByteBuffer enc_buf, int length, ByteBuffer dec_buf) throws CryptoException {
		Preconditions.checkNotNull(enc_buf);
		Preconditions.checkNotNull(dec_buf);

		synchronized (decCipher) {

			initializeContext(decCipher, IV, 0, false);

			if (dec_buf.remaining() < getDecryptOutputSize(length)) {
				resetAndThrowCryptoException(decCipher, "Remaining size of the output buffer is too small. Required="
						+ getDecryptOutputSize(length) + " Actual=" + dec_buf.remaining());
			}
			int bytes_out = doCrypt(decCipher, enc_buf, length, dec_buf, decryptInputBuffer, decryptOutputBuffer);
			return bytes_out;
		}
	}

	@Override
	protected OpenSSLCryptoLib.EVP_CIPHER getCipher() {
		return OpenSSLCryptoLib.EVP_aes_256_cbc();
	}

	@Override
	protected int getIVLength() {
		return 16;
	}

	@Override
	protected int getBlockSize() {
		return 16;
	}
}
