/*
 * Encrypts with OpenSSL AES-256 CBC and padding, drawing a fresh random 16-byte IV for each
 * message and writing it in front of the ciphertext. Decryption reads that IV back from the input,
 * initializes the decrypt context with it and decrypts the bytes that follow. Each direction locks
 * its own cipher context, and OpenSSLCipherPair does the setup and the crypt loop.
 */
package com.renrilin.jna.openssl;

import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.SecureRandomUtil;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Objects;

public class AES256OpenSSLRandomIV extends OpenSSLCipherPair {

	private final SecureRandom secureRandom;

	public AES256OpenSSLRandomIV(byte[] key_bytes) throws CryptoException {
		super(Objects.requireNonNull(key_bytes), true, 32);
		try {
			this.secureRandom = SecureRandomUtil.getNewInstance();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new CryptoException("No secure random", e);
		}
	}

	@Override
	public int getEncryptOutputSize(int length) {
		// The result is the padded ciphertext plus the IV: 20 bytes gives 12 + 20 + 16 = 48.
		return (16 - length % 16) + length + 16;
	}

	@Override
	public int getDecryptOutputSize(int length) {
		if (length % 16 == 0) {
			return length - 16;
		}
		return Math.max(16, length - length % 16);
	}

	@Override
	protected int doEncrypt(ByteBuffer dec_buf, int length, ByteBuffer enc_buf) throws CryptoException {
		Preconditions.checkNotNull(dec_buf);
		Preconditions.checkNotNull(enc_buf);
		synchronized (encCipher) {
			final byte[] IV = new byte[16];
			// A new IV on every call means that encrypting the same plaintext twice gives
			// different output.
			secureRandom.nextBytes(IV);
			initializeContext(encCipher, IV, 1, false);

			if (enc_buf.remaining() < getEncryptOutputSize(length)) {
				resetAndThrowCryptoException(encCipher, "Remaining size of the output buffer is too small. Required="
						+ getEncryptOutputSize(length) + " Actual=" + enc_buf.remaining());
			}
			// The IV goes in front of the ciphertext and advances enc_buf by 16, and bytes_out
			// below counts it so callers see the full message length.
			enc_buf.put(IV);
			int bytes_out = doCrypt(encCipher, dec_buf, length, enc_buf, encryptInputBuffer, encryptOutputBuffer);
			bytes_out += IV.length;
			return bytes_out;
		}
	}

	@Override
	protected int doDecrypt(ByteBuffer enc_buf, int length, ByteBuffer dec_buf) throws CryptoException {
		Preconditions.checkNotNull(enc_buf);
		Preconditions.checkNotNull(dec_buf);

		synchronized (decCipher) {
			// Checked before reading, since ByteBuffer.get would otherwise throw
			// BufferUnderflowException.
			if (enc_buf.remaining() < 16) {
				throw new CryptoException("Input buffer too small to contain an IV");
			}
			final byte[] IV = new byte[16];
			enc_buf.get(IV, 0, IV.length);
			initializeContext(decCipher, IV, 0, false);

			if (dec_buf.remaining() < getDecryptOutputSize(length - IV.length)) {
				resetAndThrowCryptoException(decCipher, "Remaining size of the output buffer is too small. Required="
						+ getDecryptOutputSize(length - IV.length) + " Actual=" + dec_buf.remaining());
			}
			// Only the bytes after the IV are ciphertext, so 16 is taken off the length.
			int bytes_out = doCrypt(decCipher, enc_buf, length - IV.length, dec_buf,
					decryptInputBuffer, decryptOutputBuffer);
			// Steps back over the 16 IV bytes read above, so the net move of enc_buf equals only
			// what doCrypt advanced.
			enc_buf.position(enc_buf.position() - IV.length);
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
