/*
 * Maps a one-byte cipher code to the class that implements that cipher on the current operating
 * system. It also hands out one cached cipher pair per code, each built from a 448-bit data key.
 * CipherCode converts between its byte code, a pair's class and the transport block encryption
 * type. BackupCiphers holds the data key and builds pairs lazily through
 * CipherCode.newCipherPairFromCode. The class for a code is looked up on every call through the
 * OS-specific getters at the end, so the result depends on SystemProperties at call time.
 */
package com.renrilin.backup;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.jna.mac.commoncrypto.AES128CommonCrypto;
import com.renrilin.jna.mac.commoncrypto.AES256CommonCrypto;
import com.renrilin.jna.mac.commoncrypto.AES256RandomIVCommonCrypto;
import com.renrilin.jna.mac.commoncrypto.Blowfish128CommonCrypto;
import com.renrilin.jna.mac.commoncrypto.Blowfish448CommonCrypto;
import com.renrilin.jna.openssl.AES128OpenSSL;
import com.renrilin.jna.openssl.AES256OpenSSL;
import com.renrilin.jna.openssl.AES256OpenSSLRandomIV;
import com.renrilin.jna.openssl.Blowfish128OpenSSL;
import com.renrilin.jna.openssl.Blowfish448OpenSSL;
import com.renrilin.jna.win.crypto.AES128Cryptor;
import com.renrilin.jna.win.crypto.AES256Cryptor;
import com.renrilin.jna.win.crypto.AES256RandomIVCryptor;
import com.renrilin.protos.shared.TransportStructure;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.SystemProperties;
import com.google.common.annotations.VisibleForTesting;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class BackupCiphers {

    private final IArchiveKey dataKey;
    /**
     * Holds at most one pair per code, built from this instance's key on first request. The map is
     * only read or written inside the synchronized getCipherPair.
     */
    private final Map<CipherCode, ICipherPair> pairs = new HashMap<>();

    public enum CipherCode {
        /**
         * Each supplier yields its class lazily, so the OS check runs on every getClazz call
         * rather than when the enum loads. NO_ENCRYPTION yields null, which newCipherPairFromCode
         * rejects.
         */
        NO_ENCRYPTION(0, () -> null),
        BLOWFISH_128(1, () -> getBlowfish128Class()),
        BLOWFISH_448(2, () -> getBlowfish448Class()),
        AES_128(3, () -> getAES128Class()),
        AES_256(4, () -> getAES256Class()),
        AES_256_RAN_IV(5, () -> getAES256RandomIVClass()),
        ;

        @VisibleForTesting public final byte code;
        private final Supplier<Class<? extends ICipherPair>> clazz;

        CipherCode(int code, Supplier<Class<? extends ICipherPair>> clazz) {
            this.code = (byte)code;
            this.clazz = clazz;
        }

        /**
         * A byte outside 0 to 5, for example 6, throws IllegalArgumentException rather than
         * returning null.
         */
        public static CipherCode fromCode(byte code) {
            if (code == NO_ENCRYPTION.code) {
                return NO_ENCRYPTION;
            } else if (code == BLOWFISH_128.code) {
                return BLOWFISH_128;
            } else if (code == BLOWFISH_448.code) {
                return BLOWFISH_448;
            } else if (code == AES_128.code) {
                return AES_128;
            } else if (code == AES_256.code) {
                return AES_256;
            } else if (code == AES_256_RAN_IV.code) {
                return AES_256_RAN_IV;
            } else {
                throw new IllegalArgumentException("Invalid BackupCiphers.CipherCode code=" + code);
            }
        }

        /**
         * Compares the exact runtime class with the class chosen for this OS, so subclasses and
         * other platforms' implementations are rejected; for example, on Macintosh a
         * Blowfish128OpenSSL pair throws. NO_ENCRYPTION is never returned, and a null pair throws
         * NullPointerException from getClass.
         */
        public static CipherCode fromCipherPair(ICipherPair pair) {
            Class<? extends ICipherPair> clz = pair.getClass();
            if (clz.equals(BLOWFISH_128.getClazz())) {
                return BLOWFISH_128;
            } else if (clz.equals(BLOWFISH_448.getClazz())) {
                return BLOWFISH_448;
            } else if (clz.equals(AES_128.getClazz())) {
                return AES_128;
            } else if (clz.equals(AES_256.getClazz())) {
                return AES_256;
            } else if (clz.equals(AES_256_RAN_IV.getClazz())) {
                return AES_256_RAN_IV;
            } else {
                throw new IllegalArgumentException("Invalid BackupCiphers.CipherCode pair=" + pair);
            }
        }

        /**
         * Builds a pair by reflection through a public constructor that takes the key bytes, so
         * every mapped class needs one. Any reflective failure, including an exception from that
         * constructor, is rethrown as a RuntimeException naming the code. NO_ENCRYPTION, whose
         * class is null, gets IllegalArgumentException instead.
         */
        public static ICipherPair newCipherPairFromCode(CipherCode cipherCode, byte[] key) {
            Class<? extends ICipherPair> clazz = cipherCode.getClazz();
            if (clazz != null) {
                try {
                    Constructor<? extends ICipherPair> constructor = clazz.getConstructor(byte[].class);
                    return constructor.newInstance(new Object[]{key});
                } catch (Exception e) {
                    throw new RuntimeException("Problem creating cipher pair for cipherCode=" + cipherCode + ", " + e, e);
                }
            } else {
                throw new IllegalArgumentException("Invalid BackupCiphers.CipherCode code=" + cipherCode);
            }
        }

        public byte getCode() {
            return code;
        }

        @VisibleForTesting
        public Class<? extends ICipherPair> getClazz() { return clazz.get(); }

        /**
         * Switches on the numeric code, so codes 0 to 5 map in order; any other value would return
         * null, but no current constant has one.
         */
        public TransportStructure.TransportBlockEncryptionType getTransportBlockEncryptionType(){
            switch (this.code){
                case (byte)0: return TransportStructure.TransportBlockEncryptionType.BLOCK_ENCRYPTION_TYPE_NONE;
                case (byte)1: return TransportStructure.TransportBlockEncryptionType.BLOCK_ENCRYPTION_TYPE_BLOWFISH_128;
                case (byte)2: return TransportStructure.TransportBlockEncryptionType.BLOCK_ENCRYPTION_TYPE_BLOWFISH_448;
                case (byte)3: return TransportStructure.TransportBlockEncryptionType.BLOCK_ENCRYPTION_TYPE_AES_128;
                case (byte)4: return TransportStructure.TransportBlockEncryptionType.BLOCK_ENCRYPTION_TYPE_AES_256;
                case (byte)5: return TransportStructure.TransportBlockEncryptionType.BLOCK_ENCRYPTION_TYPE_AES_256_RANDOM_IV;
                default: return null;
            }
        }

        /**
         * Transport numbers differ from this enum's codes above 4: transport number 5 is rejected
         * as a session key, and 6 maps to AES_256_RAN_IV, whose own code is 5. The byte case
         * labels widen to int to match getNumber.
         */
        public static CipherCode fromTransportBlockEncryptionType(TransportStructure.TransportBlockEncryptionType type){
            switch (type.getNumber()){
                case (byte) 0: return NO_ENCRYPTION;
                case (byte) 1: return BLOWFISH_128;
                case (byte) 2: return BLOWFISH_448;
                case (byte) 3: return AES_128;
                case (byte) 4: return AES_256;
                case (byte) 5: throw new IllegalArgumentException("SessionKey is not a valid type of CipherCode");
                case (byte) 6: return AES_256_RAN_IV;
                default: throw new IllegalArgumentException("Bad CipherCode " + type.toString());
            }
        }
    }

    /**
     * The raw key must be exactly 56 bytes, that is 448 bits. These same bytes are later passed to
     * every pair constructor, whatever the cipher.
     */
    public BackupCiphers(IArchiveKey dataKey) {
        byte[] bytes = dataKey.getRawKey();
        if (bytes.length != 56) {
            throw new DebugRuntimeException("privateKey is not 448 bits! dataKey=" + dataKey + ", " + this);
        }
        this.dataKey = dataKey;
    }

    public IArchiveKey getDataKey() {
        return dataKey;
    }

    /**
     * Synchronized so that concurrent callers asking for the same code share one pair instead of
     * each building their own. NO_ENCRYPTION returns null, so callers must treat null as meaning
     * no cipher. A failed construction is not cached, so the next call tries again.
     */
    public synchronized ICipherPair getCipherPair(CipherCode cipherCode) {
        if (cipherCode.equals(CipherCode.NO_ENCRYPTION)) {
            return null;
        }
        ICipherPair pair = pairs.get(cipherCode);
        if (pair == null) {
            try {
                pair = CipherCode.newCipherPairFromCode(cipherCode, dataKey.getRawKey());
                pairs.put(cipherCode, pair);
            } catch (Exception e) {
                throw new RuntimeException("Problem creating cipher pair for cipherCode=" + cipherCode + ", " + e, e);
            }
        }
        return pair;
    }

    /**
     * Fixed code per product tier; changing one changes the cipher that every caller of that
     * getter receives.
     */
    public static CipherCode getCipherCodeEnterprise() {
        return CipherCode.AES_256_RAN_IV;
    }

    public static CipherCode getCipherCodeConsumerHigh() {
        return CipherCode.BLOWFISH_448;
    }

    public static CipherCode getCipherCodeConsumerLow() {
        return CipherCode.BLOWFISH_128;
    }

    public static CipherCode getUnspecifiedV2EngineDefaultCipherCode() {
        return CipherCode.AES_256;
    }

    /**
     * Blowfish has no Windows-specific class, so Windows and any other OS both use OpenSSL; only
     * Macintosh uses CommonCrypto.
     */
    private static Class<? extends ICipherPair> getBlowfish128Class() {
        switch (SystemProperties.getOs()) {
            case Windows: return Blowfish128OpenSSL.class;
            case Macintosh: return Blowfish128CommonCrypto.class;
            default: return Blowfish128OpenSSL.class;
        }
    }

    private static Class<? extends ICipherPair> getBlowfish448Class() {
        switch (SystemProperties.getOs()) {
            case Windows: return Blowfish448OpenSSL.class;
            case Macintosh: return Blowfish448CommonCrypto.class;
            default: return Blowfish448OpenSSL.class;
        }
    }

    /**
     * On Windows, version NT 6.1 gets the OpenSSL class and every other version gets the Cryptor
     * class. The two AES 256 getters below follow the same rule.
     */
    private static Class<? extends ICipherPair> getAES128Class() {
        switch (SystemProperties.getOs()) {
            case Windows:
            	if (SystemProperties.isOsVersion(OsVersion.WindowsNT6_1)) {
            		return AES128OpenSSL.class;
            	}
            	return AES128Cryptor.class;
            case Macintosh: return AES128CommonCrypto.class;
            default: return AES128OpenSSL.class;
        }
    }
    
    private static Class<? extends ICipherPair> getAES256Class() {
        switch (SystemProperties.getOs()) {
            case Windows:
            	if (SystemProperties.isOsVersion(OsVersion.WindowsNT6_1)) {
            		return AES256OpenSSL.class;
            	}
            	return AES256Cryptor.class;
            case Macintosh: return AES256CommonCrypto.class;
            default: return AES256OpenSSL.class;
        }
    }
    
    private static Class<? extends ICipherPair> getAES256RandomIVClass() {
        switch (SystemProperties.getOs()) {
            case Windows:
            	if (SystemProperties.isOsVersion(OsVersion.WindowsNT6_1)) {
            		return AES256OpenSSLRandomIV.class;
            	}
            	return AES256RandomIVCryptor.class;
            case Macintosh: return AES256RandomIVCommonCrypto.class;
            default: return AES256OpenSSLRandomIV.class;
        }
    }

}
