/*
 * Runs the AES-256 CBC encryption and decryption paths with a 16-byte key size, but reports 128
 * bits and selects the OpenSSL AES-128 CBC cipher.
 */
package com.renrilin.jna.openssl;

import com.renrilin.crypto.CryptoException;

@Deprecated
public class AES128OpenSSL extends AES256OpenSSL {
	public AES128OpenSSL(byte[] key_bytes) throws CryptoException {
		this(key_bytes, true);
	}

	public AES128OpenSSL(byte[] key_bytes, boolean usePadding) throws CryptoException {
		super(key_bytes, usePadding, 16);
	}

	@Override
	public int getKeySizeInBits() {
		return 128;
	}

	@Override
	protected OpenSSLCryptoLib.EVP_CIPHER getCipher() {
		return OpenSSLCryptoLib.EVP_aes_128_cbc();
	}
}
