/*
 * Computes a message digest through an OpenSSL EVP context that the constructor creates and
 * initializes and that finalization destroys. Data goes in through update, and getChecksum
 * finalizes once and caches the result. Reset must be called before hashing new data, and the
 * public methods synchronize on the instance.
 */
package com.renrilin.jna.openssl;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.jna.types.UnsignedPrimitives;
import com.google.common.base.Preconditions;

import java.nio.IntBuffer;

public class BaseDigestOpenSSL {

	private final OpenSSLCryptoLib.EVP_MD_CTX ctx;
	private final OpenSSLCryptoLib.EVP_MD md;
	private final int expected_md_len_bytes;
	/**
	 * Non-null once the digest is finalized; while set, it blocks updates and is what repeated
	 * getChecksum calls return, until reset.
	 */
	private byte[] lastChecksum = null;

	protected BaseDigestOpenSSL(OpenSSLCryptoLib.EVP_MD md, int expected_md_len_bytes) {
		this.md = md;
		this.expected_md_len_bytes = expected_md_len_bytes;

		int digest_len = OpenSSLCryptoLib.EVP_MD_size(this.md);
		// The expected length must match the algorithm's digest size, because it sizes the output
		// array in getChecksum.
		Preconditions.checkArgument(this.expected_md_len_bytes == digest_len);

		ctx = OpenSSLCryptoLib.EVP_MD_CTX_create();
		if (ctx == null) {
			throw new DebugRuntimeException("digest context create failed");
		}
		if (1 != OpenSSLCryptoLib.EVP_DigestInit_ex(ctx, this.md, null)) {
			throw new DebugRuntimeException("digest init failed");
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			OpenSSLCryptoLib.EVP_MD_CTX_destroy(ctx);
		} finally {
			super.finalize();
		}
	}

	public synchronized void reset() {
		// Clears the finalized context before initializing it again with the same algorithm.
		OpenSSLCryptoLib.EVP_MD_CTX_cleanup(ctx);
		if (1 != OpenSSLCryptoLib.EVP_DigestInit_ex(ctx, md, null)) {
			throw new DebugRuntimeException("digest re-init failed");
		}
		lastChecksum = null;
	}

	public synchronized void update(byte[] data) {
		Preconditions.checkNotNull(data);
		if (lastChecksum != null) {
			throw new UnsupportedOperationException("Must call reset before further updates");
		}
		if (1 != OpenSSLCryptoLib.EVP_DigestUpdate(ctx, data, new UnsignedPrimitives.size_t(data.length))) {
			throw new DebugRuntimeException("digest update failed");
		}
	}

	public synchronized byte[] getChecksum() {
		// The context is never finalized twice; the same cached array is returned, so all callers
		// share it.
		if (lastChecksum != null) {
			return lastChecksum;
		}

		byte[] val = new byte[expected_md_len_bytes];
		IntBuffer outputLength = IntBuffer.allocate(1);
		if (1 != OpenSSLCryptoLib.EVP_DigestFinal_ex(ctx, val, outputLength)) {
			throw new DebugRuntimeException("digest get failed");
		}
		// Confirms that OpenSSL wrote exactly the expected number of bytes.
		Preconditions.checkArgument(expected_md_len_bytes == outputLength.get(0));

		lastChecksum = val;
		return lastChecksum;
	}
}
