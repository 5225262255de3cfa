package com.ixlatra.common;

import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.StringHasher;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;
import com.renrilin.utils.Base64;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The bytes array is an encrypted and base64 encoded set of bytes, which include a hash of the password. To unlock, pass in the password and get
 * back a decrypted set of bytes.
 * 
 * Generated keys are 56 bytes, which is 448 bits.
 * <p>
 * To open the key, use the C42 hash to open it.
 * 
 */
@Deprecated
public class SecurityKey implements Serializable, Comparable<SecurityKey> {

    private static final Logger log = Logger.getLogger(SecurityKey.class.getName());

    private static final long serialVersionUID = 2623984861690876264L;

    /**
     * startsWith refuses to compare when either key is shorter than this.
     */
    private static final int MIN_KEY_LEN_IN_BYTES = 16;

    private static final Base64 encoder = new Base64();

    public static final int KEY_LEN_IN_BITS = 448;
    public static final int KEY_LEN_IN_BYTES = 56;

    public static final String KEY1_PASSWORD = "KEY1_PASSWORD_PLACEHOLDER";

    private final byte[] bytes;

    /**
     * Only set by the constructor, always to false.
     */
    @Deprecated
    private final boolean privateKey;

    /**
     * Create a new security object with the data from an encrypted source, eg Base64 decoded.
     * 
     * @param keyBytes
     */
    public SecurityKey(byte[] keyBytes) {
        // The array is stored as given, not copied; getBytes returns the same array.
        bytes = keyBytes;
        privateKey = false;
    }

    /**
     * Get the base64 array version of this security object.
     * 
     * @return byte[]
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Get the regular key (not encrypted or base64 encoded) bytes. This will validate that the password matches the stored hash.
     * 
     * @param password
     * @return byte[]
     */
    public byte[] getKey(String password) {
        if (!LangUtils.hasValue(password)) {
            return null; // no data
        }
        // Null for an empty password or no bytes; a wrong password also gives null, and malformed
        // data throws DebugRuntimeException.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            // First, Base64 decode to get the encyrpted bytes
            final byte[] decodedBytes = encoder.decode(new String(bytes, "UTF-8"));
            final ByteBuffer buf = ByteBuffer.wrap(decodedBytes);

            // A negative size throws NegativeArraySizeException and one beyond the data throws
            // BufferUnderflowException; both surface as DebugRuntimeException.
            final int size = buf.getInt();
            final byte[] encryptedKeyBytes = new byte[size];
            buf.get(encryptedKeyBytes, 0, size);

            final byte[] hashBytes = new byte[buf.remaining()];
            buf.get(hashBytes);

            // The stored hash carries its salt; hashing the given password with that salt must
            // reproduce it exactly.
            final String correctHashSalt = new String(hashBytes, "UTF-8");
            final byte[] salt = StringHasher.C42.getSalt(correctHashSalt);
            final String hash = StringHasher.C42.hash(password, salt);

            if (!correctHashSalt.equals(hash)) {
                // wrong password
                return null;
            }

            // OK - the hash matches so let's use it as the password
            final Blowfish448 decrypter = new Blowfish448(password.getBytes("UTF-8"), KEY_LEN_IN_BITS);
            final byte[] keyBytes = decrypter.decrypt(encryptedKeyBytes);

            return keyBytes;
        } catch (final Throwable e) {
            throw new DebugRuntimeException("Unable to decrypt private security key, " + e.getMessage(), e);
        }
    }

    /**
     * Get the size of the bytes array.
     */
    public int size() {
        return bytes != null ? bytes.length : 0;
    }

    /**
     * Load a security key from a file
     */
    @Deprecated
    public static SecurityKey load(String filename) {
        try {
            // A missing file returns null quietly; any other failure, including contents that are
            // not a SecurityKey, is logged and also returns null.
            final byte[] bytes = FileUtility.readBytes(filename);
            final SecurityKey sk = (SecurityKey) Serializer.unserialize(bytes);
            return sk;
        } catch (final FileNotFoundException e) {
            // normal
        } catch (final Throwable e) {
            log.log(Level.WARNING, "Unable to load SecurityKey, " + e, e);
        }
        return null;
    }

    /**
     * Decrypt this key with KEY1_PASSWORD and encrypt it again with the given password.
     * 
     * @param password
     * @return SecurityKey key, or null if this key could not be opened
     */
    public SecurityKey buildEncryptedKey(String password) {
        // Works only for keys locked with KEY1_PASSWORD; any other key gives null, or throws if
        // its data is malformed.
        final byte[] keyBytes = getKey(KEY1_PASSWORD);

        if (keyBytes != null) {
            final SecurityKey key2 = buildEncryptedKey(keyBytes, password);
            return key2;
        } else {
            return null;
        }
    }

    /**
     * Encrypt the bytes with the password. The bytes can be recovered with getKey and the same password.
     * 
     * @param bytes
     * @param password
     * @return SecurityKey
     */
    public static SecurityKey buildEncryptedKey(byte[] bytes, String password) {
        try {
            // Create our hash first
            final String hash = StringHasher.C42.hash(password);
            final byte[] hashBytes = hash.getBytes("UTF-8");

            // Encrypt then Base64 encode the data
            final Blowfish448 encrypter = new Blowfish448(password.getBytes("UTF-8"), KEY_LEN_IN_BITS);
            byte[] keyBytes = encrypter.encrypt(bytes);

            // Layout: 4-byte big-endian length, encrypted key, salted password hash; getKey reads
            // them back in this order.
            final ByteBuffer buf = ByteBuffer.allocate(4 + keyBytes.length + hashBytes.length);
            buf.putInt(keyBytes.length);
            buf.put(keyBytes);
            buf.put(hashBytes);
            keyBytes = encoder.encodeWithoutNewlines(buf.array()).getBytes("UTF-8");

            return new SecurityKey(keyBytes);
        } catch (final Throwable e) {
            throw new DebugRuntimeException("Unable to generate private encryption security key, " + e.getMessage(), e);
        }
    }

    /**
     * Generate a new 448 bit key encrypted by KEY1_PASSWORD.
     * 
     * @return SecurityKey key
     */
    public static SecurityKey generateKey() {
        return generateKey(KEY1_PASSWORD);
    }

    /**
     * Generate a new 448 bit key encrypted by the password.
     * 
     * @return SecurityKey key
     */
    public static SecurityKey generateKey(String password) {
        final byte[] bytes = Blowfish448.generateKey(KEY_LEN_IN_BITS);
        final SecurityKey key = buildEncryptedKey(bytes, password);
        return key;
    }

    /**
     * @param o
     * @return True if the bytes of this key start with the bytes of 'o'. Both keys must be at least MIN_KEY_LEN_IN_BYTES long.
     */
    public boolean startsWith(SecurityKey o) {
        if (o == null) {
            return false;
        }
        final int mysize = size();
        // Compares the stored encoded bytes, not the decrypted keys, and needs both sides at least
        // 16 bytes.
        final int minLen = Math.min(mysize, o.bytes.length);
        if (minLen < MIN_KEY_LEN_IN_BYTES) {
            log.warning("One of the keys is not the minimum length! this=" + this + ", other=" + o);
            return false;
        }
        final boolean startsWith = ByteArray.startsWith(bytes, o.bytes);
        return startsWith;
    }

    @Override
    public int compareTo(SecurityKey o) {
        // A null argument sorts this key first.
        if (o == null) {
            return -1;
        }
        final int compare = ByteArray.compare(bytes, o.bytes);
        return compare;
    }

    /**
     * Equal means identical stored bytes.
     */
    public boolean equals(SecurityKey sk) {
        return compareTo(sk) == 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SecurityKey) {
            return this.equals((SecurityKey) obj);
        }
        // Reached only for non-SecurityKey arguments, which are never this object, so the result
        // is false.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        // Printed in bits, e.g. 100 stored bytes show as 800.
        buffer.append("size=").append(size() * 8); // we print bits
        if (size() > 0) {
            // Prints a hash of the encoded text rather than the bytes themselves.
            buffer.append(", hash=").append(new String(bytes).hashCode());
        }
        buffer.append(" ]");
        return buffer.toString();
    }

}
