/*
 * Hands OpenSSL's MD5 algorithm and its 16-byte digest size to BaseDigestOpenSSL.
 */
package com.renrilin.jna.openssl;

/**
 * MD5 through OpenSSL's EVP digest interface.
 */
public class MD5DigestOpenSSL extends BaseDigestOpenSSL {

    private static final int MD5_LENGTH = 16;

    public MD5DigestOpenSSL() {
        super(OpenSSLCryptoLib.EVP_md5(), MD5_LENGTH);
    }
}
