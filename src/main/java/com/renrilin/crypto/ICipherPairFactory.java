/*
 * Creates a cipher pair from either a password or raw key bytes.
 */
package com.renrilin.crypto;

public interface ICipherPairFactory {
		
	public ICipherPair create(String password) throws CryptoException;
	
	 public ICipherPair create(byte[] key) throws CryptoException;
}
