/*
 * Builds a Blowfish 448 cipher pair, using CommonCrypto on Macintosh and OpenSSL elsewhere. A
 * password is converted to UTF-8 bytes and passed through CipherPair.getSizedKey for 448 bits. Raw
 * key bytes go to the constructor unchanged.
 */
package com.renrilin.crypto;

import com.renrilin.jna.mac.commoncrypto.Blowfish448CommonCrypto;
import com.renrilin.jna.openssl.Blowfish448OpenSSL;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Utf8;

public class Blowfish448Factory implements ICipherPairFactory {
	
	@Override
	public ICipherPair create(String password) throws CryptoException {
		return create(CipherPair.getSizedKey(Utf8.getBytes(password), 448, false));
	}

	@Override
	public ICipherPair create(byte[] key) throws CryptoException {
		switch (SystemProperties.getOs()) {
           case Windows: return new Blowfish448OpenSSL(key);
           case Macintosh: return new Blowfish448CommonCrypto(key);
           default: return new Blowfish448OpenSSL(key);
       }
	}
}
