/*
 * Encrypts and decrypts with OpenSSL Blowfish CBC, using a constant 8-byte IV and padding, with
 * the key size taken from the key length. The public encrypt and decrypt wrap the inherited ones
 * and then move the buffer positions. Each doEncrypt or doDecrypt locks its cipher context,
 * re-initializes it with the IV, checks output room and runs the inherited crypt loop.
 */
package com.renrilin.jna.openssl;

import com.renrilin.crypto.CipherPair;
import com.renrilin.crypto.CryptoException;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Objects;

public class Blowfish448OpenSSL extends OpenSSLCipherPair {
	protected static final byte[] IV = new byte[] { 12, 34, 56, 78, 90, 87, 65, 43 };

	public Blowfish448OpenSSL(byte[] key_bytes) throws CryptoException {
		this(Objects.requireNonNull(key_bytes), key_bytes.length);
	}

	@Deprecated
	public Blowfish448OpenSSL(byte[] key_bytes, int keySizeInBytes) throws CryptoException {
		// The key is passed through getSizedKey at keySizeInBytes times 8 bits and must not come
		// back null.
		super(Objects.requireNonNull(CipherPair.getSizedKey(key_bytes, keySizeInBytes * 8, false)),
				true, keySizeInBytes);
	}

	@Override
	public int getEncryptOutputSize(int length) {
		// Padding always adds 1 to 8 bytes: 13 gives 16, and 16 gives 24.
		return length + (8 - length % 8);
	}

	@Override
	public int getDecryptOutputSize(int length) {
		// Reserves the full ciphertext length; doDecrypt fills whatever the removed padding leaves
		// unused.
		return length;
	}

	@Override
	public int encrypt(ByteBuffer dec_buf, ByteBuffer enc_buf) throws CryptoException {
		Preconditions.checkNotNull(dec_buf);
		Preconditions.checkNotNull(enc_buf);
		int write = super.encrypt(dec_buf, enc_buf);
		// Marks all input as consumed, whatever position the inherited encrypt left.
		dec_buf.position(dec_buf.limit());
		return write;
	}

	@Override
	public int decrypt(ByteBuffer enc_buf, ByteBuffer dec_buf) throws CryptoException {
		int write = super.decrypt(enc_buf, dec_buf);
		// Marks the ciphertext as consumed and moves dec_buf on by the returned byte count.
		enc_buf.position(enc_buf.limit());
		dec_buf.position(dec_buf.position() + write);
		return write;
	}

	@Override
	protected int doEncrypt(ByteBuffer dec_buf, int length, ByteBuffer enc_buf) throws CryptoException {
		Preconditions.checkNotNull(dec_buf);
		Preconditions.checkNotNull(enc_buf);
		synchronized (encCipher) {
			// The same constant IV is used on every call; 1 selects encryption here and 0 selects
			// decryption in doDecrypt.
			initializeContext(encCipher, IV, 1, false);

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
			int numBytes = doCrypt(decCipher, enc_buf, length, dec_buf, decryptInputBuffer, decryptOutputBuffer);
			// Fill the rest of the expected output size with padding bytes, then rewind
			// so the position stays just past the decrypted data.
			int numPaddingBytes = getDecryptOutputSize(length) - numBytes;
			// Example: 24 ciphertext bytes that decrypt to 19 get five bytes of value 5 written
			// after them, and then the position steps back five.
			for (int i = 0; i < numPaddingBytes; i++) {
				dec_buf.put((byte) numPaddingBytes);
			}

			dec_buf.position(dec_buf.position() - numPaddingBytes);
			return numBytes;
		}
	}

	@Override
	protected OpenSSLCryptoLib.EVP_CIPHER getCipher() {
		return OpenSSLCryptoLib.EVP_bf_cbc();
	}

	@Override
	protected int getIVLength() {
		return 8;
	}

	@Override
	protected int getBlockSize() {
		return 8;
	}
}
