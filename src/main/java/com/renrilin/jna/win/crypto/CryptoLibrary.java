/*
 * Binds the Java static native methods here to a native crypto DLL chosen by process bitness,
 * using JNA direct mapping. The static initializer loads the library and registers this class, so
 * the methods are linked when the class is first initialized. Cryptor handles come from the Create
 * factories, are passed to CryptorEncrypt, CryptorDecrypt and the size queries, and are released
 * with CryptorFree. Digest handles follow the same pattern of create, update, checksum and free.
 */
package com.renrilin.jna.win.crypto;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import java.nio.ByteBuffer;

/**
 * Generic crypto library load and link manager
 */
public class CryptoLibrary {

    private static final Logger log = LoggerFactory.getLogger(CryptoLibrary.class);
    /**
     * 0xFFFFFFFF stored in an int is -1.
     */
    public static final int ERROR_CODE = 0xFFFFFFFF;

    static {
        log.info("Initializing Windows native FIPS 140-2 cryptographic module ...");
        // Registration binds each native method below to the library export of the same name.
        // Calling one before registration has succeeded raises UnsatisfiedLinkError.
        NativeLibrary instance = NativeLibrary.getInstance(getLibraryName());
        if (instance != null) {
            log.info("Library Loaded: {}", instance != null);
            Native.register(CryptoLibrary.class, instance);
            log.info("Initialized Windows native FIPS 140-2 cryptographic module");
        }
    }

    public static String getLibraryName() {
        // A process can only load a DLL of its own bitness, so the 64-bit library name is returned
        // when SystemProperties reports a 64-bit architecture.
        if (SystemProperties.isArch64bit()) {
            return "c42WindowsCrypto64";
        }
        return "c42WindowsCrypto";
    }

    /**
     * The cryptor constructors treat a null result from a Create factory as failure and throw
     * CryptoException.
     */
    public static native Pointer CreateAES128Cryptor(byte[] keyBytes, WinDef.DWORD numKeyBytes);

    public static native Pointer CreateAES256Cryptor(byte[] keyBytes, WinDef.DWORD numKeyBytes, boolean usePadding);

    public static native Pointer CreateAES256RandomIVCryptor(byte[] keyBytes, WinDef.DWORD numKeyBytes);

    /**
     * CryptoCryptor calls this from finalize with its own handle.
     */
    public static native void CryptorFree(Pointer cryptor);

    /**
     * CryptoCryptor treats a returned status of 0 as success. The number of bytes produced is
     * written as a 4-byte int into outStringWritten, which it reads with getInt(0).
     */
    public static native WinDef.DWORD CryptorEncrypt(Pointer cryptor, ByteBuffer inString, WinDef.DWORD inputOffset, WinDef.DWORD
        inputLength, ByteBuffer outString, Memory outStringWritten, WinDef.DWORD outputOffset, WinDef.DWORD outputMaxLength);

    public static native WinDef.DWORD CryptorDecrypt(Pointer cryptor, ByteBuffer inString, WinDef.DWORD inputOffset, WinDef.DWORD
        inputLength, ByteBuffer outString, Memory outStringWritten, WinDef.DWORD outputOffset, WinDef.DWORD outputMaxLength);

    public static native WinDef.DWORD CryptorGetEncryptOutputSize(Pointer cryptor, WinDef.DWORD inputLength);

    public static native WinDef.DWORD CryptorGetDecryptOutputSize(Pointer cryptor, WinDef.DWORD inputLength);

    public static native WinDef.DWORD CryptorGetKeySizeInBits(Pointer cryptor);

    public native static Pointer CreateMD5Digest();

    public native static Pointer CreateSHA256Digest();

    /**
     * The digest calls report their result as a single byte rather than a DWORD status.
     */
    public native static byte DigestUpdate(Pointer handle, Pointer data, WinDef.DWORD dataSize);

    public native static byte DigestReset(Pointer handle);

    public native static byte DigestGetChecksum(Pointer handle, Pointer buff, WinDef.DWORD digestSize);

    public native static void DigestFree(Pointer handle);
}
