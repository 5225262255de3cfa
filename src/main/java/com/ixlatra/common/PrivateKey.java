/*
 * Holds raw Blowfish key bytes as a ByteArray, by default requiring exactly 56 bytes (448 bits),
 * and lazily builds Blowfish128 or Blowfish448 ciphers from them. Keys come from random
 * generation, a byte array, or a Base64 string that decode strips of backslashes first; encode
 * gives the Base64 form back. The static extend and trim helpers pad or cut any byte array to 56
 * bytes.
 */
package com.ixlatra.common;

import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.Base64;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

/**
 * A Blowfish private key, normally 448 bits long.
 * 
 */
public class PrivateKey extends ByteArray {

    private static final long serialVersionUID = 5738824188090998032L;

    private static final Base64 encoder = new Base64();
    public static final int KEY_LEN_IN_BITS = 448;
    /**
     * 448 bits divided by 8; the length check and the extend and trim helpers use this byte count.
     */
    public static final int KEY_LEN_IN_BYTES = 56;

    /**
     * Transient, so after deserialization these are null and get rebuilt on first use.
     */
    private transient Blowfish128 cipher128 = null;
    private transient Blowfish448 cipher448 = null;

    /**
     * Create a new 448 length private key
     */
    public PrivateKey() {
        this(Blowfish448.generateKey(KEY_LEN_IN_BITS), true);
    }

    public PrivateKey(String base64) {
        this(decode(base64), true);
    }

    /**
     * Passing false accepts a decoded key of any length.
     */
    public PrivateKey(String base64, boolean require448) {
        this(decode(base64), require448);
    }

    public PrivateKey(byte[] array) {
        this(array, true);
    }

    public PrivateKey(byte[] array, boolean require448) {
        super(array);
        // For example, a 16-byte key is rejected here unless require448 is false.
        if (require448 && length() != KEY_LEN_IN_BYTES) {
            throw new DebugRuntimeException("Unable to create private key, invalid key length. length=" + length());
        }
    }

    private static byte[] decode(String base64) {
        if (!LangUtils.hasValue(base64)) {
            throw new DebugRuntimeException("Unable to create private key, decode failed. Missing string.");
        }
        // strip any backslashes from the encoded key
        if (base64.indexOf('\\') >= 0) {
            // The Java literal becomes the regex [\\], which matches a single backslash, so every
            // backslash is removed, e.g. a\/b becomes a/b.
            base64 = base64.replaceAll("[\\\\]", "");
        }

        return encoder.decode(base64);
    }

    public static boolean isValid(String key) {
        try {
            boolean valid = Base64.isValid(key);
            // Built without the length check, so wrong lengths and decode failures both end in
            // false instead of an exception.
            final byte[] bytes = new PrivateKey(key, false).array();
            valid = (bytes != null && bytes.length == KEY_LEN_IN_BYTES);
            return valid;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        if (length() > 0) {
            // Shows a checksum and the bit count rather than the key bytes; 56 bytes prints
            // size=448.
            buffer.append("checksum=").append(getChecksum().asHex());
            buffer.append(", size=").append(length() * 8);
        } else {
            buffer.append("EMPTY");
        }
        buffer.append(" ]");
        return buffer.toString();
    }

    /**
     * Base64 (normal)
     * 
     * @return Base64 string
     */
    public String encode() {
        final String result = encoder.encodeWithoutNewlines(array());
        return result;
    }

    public Blowfish128 getCipher128() {
        if (cipher128 == null) {
            // Built from the key bytes on first call and the same instance is returned afterwards.
            cipher128 = new Blowfish128(array());
        }
        return cipher128;
    }

    public Blowfish448 getCipher448() {
        if (cipher448 == null) {
            cipher448 = new Blowfish448(array());
        }
        return cipher448;
    }

    /**
     * Any non-null input comes out 56 bytes long: 40 bytes are padded to 56, 60 are cut to 56, and
     * 56 pass through unchanged.
     */
    public static byte[] extendOrTrim(byte[] shortBytes, boolean zeros) {
        shortBytes = extend(shortBytes, zeros);
        shortBytes = trim(shortBytes);
        return shortBytes;
    }

    public static byte[] extend(byte[] shortBytes, boolean zeros) {
        if (shortBytes == null || shortBytes.length >= KEY_LEN_IN_BYTES) {
            return shortBytes;
        }

        if (zeros) {
            // Extend using zeros
            final byte[] newKey = new byte[KEY_LEN_IN_BYTES];
            System.arraycopy(shortBytes, 0, newKey, 0, shortBytes.length);
            return newKey;
        }

        // For a 40-byte input this is 16, taken from the start of a freshly generated random key
        // and appended after the original bytes.
        final int additionalBytesNeeded = KEY_LEN_IN_BYTES - shortBytes.length;

        final byte[] extraBytes = Blowfish448.generateKey(KEY_LEN_IN_BITS);

        final byte[] newKey = new byte[KEY_LEN_IN_BYTES];
        System.arraycopy(shortBytes, 0, newKey, 0, shortBytes.length);
        System.arraycopy(extraBytes, 0, newKey, shortBytes.length, additionalBytesNeeded);
        return newKey;

    }

    public static byte[] trim(byte[] longBytes) {
        // Keeps only the first 56 bytes and drops the rest.
        if (longBytes == null || longBytes.length <= KEY_LEN_IN_BYTES) {
            return longBytes;
        }
        final byte[] newKey = new byte[KEY_LEN_IN_BYTES];
        System.arraycopy(longBytes, 0, newKey, 0, KEY_LEN_IN_BYTES);
        return newKey;
    }
}
