/*
 * Blowfish CBC with the key sized to 128 bits by CipherPair.getSizedKey, passing at most 16 as the
 * key size in bytes.
 */
package com.renrilin.jna.openssl;

import com.renrilin.crypto.CipherPair;
import com.renrilin.crypto.CryptoException;

import java.util.Objects;

public class Blowfish128OpenSSL extends Blowfish448OpenSSL {
	public Blowfish128OpenSSL(byte[] key_bytes) throws CryptoException {
		super(Objects.requireNonNull(CipherPair.getSizedKey(key_bytes, 128, false)),
				Math.min(key_bytes.length, 16));
	}
}
