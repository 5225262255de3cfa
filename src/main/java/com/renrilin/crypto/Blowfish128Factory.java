/*
 * Builds a Blowfish 128 cipher pair, using CommonCrypto on Macintosh and OpenSSL elsewhere. A
 * password's UTF-8 bytes become the key directly, with no resizing, unlike in the 448-bit factory.
 */
package com.renrilin.crypto;

import com.renrilin.jna.mac.commoncrypto.Blowfish128CommonCrypto;
import com.renrilin.jna.openssl.Blowfish128OpenSSL;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Utf8;

public class Blowfish128Factory implements ICipherPairFactory {
	
	@Override
	public ICipherPair create(String password) throws CryptoException {
		return create(Utf8.getBytes(password));
	}

	@Override
	public ICipherPair create(byte[] key) throws CryptoException {
		switch (SystemProperties.getOs()) {
           case Windows: return new Blowfish128OpenSSL(key);
           case Macintosh: return new Blowfish128CommonCrypto(key);
           default: return new Blowfish128OpenSSL(key);
       }
	}
}
