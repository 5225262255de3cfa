/*
 * Binds static native methods to the project's native library through JNA direct mapping. They
 * cover cryptor creation for AES and Blowfish, offset-based encrypt and decrypt over ByteBuffers,
 * key-size lookup, and MD5 and SHA-256 digests. Registration happens in the static initializer, so
 * the class must be initialized before any native method runs. The create functions return a
 * pointer handle that the other calls take and that the matching free function releases.
 */
package com.renrilin.jna.mac.commoncrypto;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

public class CommonCryptoLibrary {

    private static final Logger log = LoggerFactory.getLogger(CommonCryptoLibrary.class);

    /**
     * This is the encrypt and decrypt return value that CommonCryptor treats as failure.
     */
    public static final int COMMON_CRYPTO_ERROR = -1;

    static {
        log.info("Initializing macOS native FIPS 140-2 cryptographic module (Common Crypto)...");

        NativeLibrary clib = NativeLibrary.getInstance("cpnative");

        if (clib != null) {
            log.info("Library Loaded: {}", clib != null);

            // Binds each native method in this class to the symbol of the same name in clib.
            // Without this, calls to those methods fail.
            Native.register(CommonCryptoLibrary.class, clib);

            log.info("Initialized macOS native FIPS 140-2 cryptographic module");
        }
    }

    public static native Pointer c42_cryptor_create_aes128(byte[] keyBytes, int keySize);

    public static native Pointer c42_cryptor_create_aes256(byte[] keyBytes, int keySize, boolean padData);

    public static native Pointer c42_cryptor_create_aes256_random_iv(byte[] keyBytes, int keySize);

    public static native Pointer c42_cryptor_create_blowfish128(byte[] key, int keySize);

    public static native Pointer c42_cryptor_create_blowfish448(byte[] key, int keySize);

    public static native void c42_cryptor_free(Pointer cryptorRef);

    /**
     * The offsets and lengths index into the given buffers. CommonCryptor always passes offset 0
     * with temporary buffers it fills first.
     */
    public static native int c42_cryptor_encrypt(Pointer cryptorRef, ByteBuffer input, int inputOffset, int inputLength,
        ByteBuffer output, int outputOffset, int outputLength);

    public static native int c42_cryptor_decrypt(Pointer cryptorRef, ByteBuffer input, int inputOffset, int inputLength,
        ByteBuffer output, int outputOffset, int outputLength);

    public static native int c42_cryptor_get_key_size_in_bits(Pointer cryptorRef);

    public static native Pointer c42_digest_create_md5();

    public static native Pointer c42_digest_create_sha256();

    public static native byte c42_digest_update(Pointer digestRef, Pointer data, int size);

    public static native byte c42_digest_reset(Pointer digestRef);

    public static native byte c42_digest_get_checksum(Pointer digestRef, Pointer checksumBytes, int checksumLength);

    public static native void c42_digest_free(Pointer digestRef);
}
