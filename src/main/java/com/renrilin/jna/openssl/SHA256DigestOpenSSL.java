/*
 * Hands OpenSSL's SHA-256 algorithm and its 32-byte digest size to BaseDigestOpenSSL.
 */
package com.renrilin.jna.openssl;

/**
 * SHA-256 through OpenSSL's EVP digest interface.
 */
public class SHA256DigestOpenSSL extends BaseDigestOpenSSL {

    private static final int SHA256_LENGTH = 32;

    public SHA256DigestOpenSSL() {
        super(OpenSSLCryptoLib.EVP_sha256(), SHA256_LENGTH);
    }
}
