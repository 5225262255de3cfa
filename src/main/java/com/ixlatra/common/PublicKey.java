/*
 * Stores a private key in password-protected form: the bytes are the UTF-8 text of a Base64 string
 * holding a 4-byte length, the Blowfish448-encrypted key, and a C42 hash of the password. create
 * and generateKey build this layout. getPrivateKey parses it, rehashes the given password with the
 * stored salt, and decrypts only when the hashes match. SecurityKey.buildEncryptedKey and getKey
 * write and read the same layout.
 */
package com.ixlatra.common;

import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.StringHasher;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.Base64;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class PublicKey extends ByteArray implements Serializable {

    private static final long serialVersionUID = -2723823873703379858L;

    private static final Logger log = Logger.getLogger(PublicKey.class.getName());

    static final Base64 encoder = new Base64();

    public PublicKey(byte[] bytes) {
        super(bytes);
    }

    public PrivateKey getPrivateKey(String password) {
        return getPrivateKey(password, true);
    }

    public PrivateKey getPrivateKey(String password, boolean require448) {
        // A missing password returns null instead of attempting a decode.
        if (!LangUtils.hasValue(password)) {
            return null;
        }
        try {
            final byte[] decodedBytes = encoder.decode(new String(array(), "UTF-8"));
            final ByteBuffer buf = ByteBuffer.wrap(decodedBytes);

            final int size = buf.getInt();
            // Bounds the length before allocating, so data that is not in this layout, such as a
            // huge or negative int, is rejected.
            if (size < 1 || size > 255) {
                throw new RuntimeException("Invalid security key, bad size - " + size);
            }
            final byte[] encryptedKeyBytes = new byte[size];
            buf.get(encryptedKeyBytes, 0, size);

            // Everything after the encrypted key is the stored hash string, including its salt.
            final byte[] hashBytes = new byte[buf.remaining()];
            buf.get(hashBytes);

            final String correctHashSalt = new String(hashBytes, "UTF-8");
            // Reusing the stored salt means the rehash reproduces the stored string only for the
            // same password.
            final byte[] salt = StringHasher.C42.getSalt(correctHashSalt);
            final String hash = StringHasher.C42.hash(password, salt);

            // A wrong password returns null, while malformed data throws through the catch below.
            if (!correctHashSalt.equals(hash)) {
                // wrong password
                return null;
            }

            // OK - the hash matches so let's use it as the password
            final Blowfish448 decrypter = new Blowfish448(password.getBytes("UTF-8"), PrivateKey.KEY_LEN_IN_BITS);
            final byte[] keyBytes = decrypter.decrypt(encryptedKeyBytes);

            // require448 is passed on, so a decrypted key that is not 56 bytes throws unless the
            // caller passed false.
            return new PrivateKey(keyBytes, require448);
        } catch (final Throwable e) {
            // Every failure, including length and decode errors, is rethrown as one
            // DebugRuntimeException type.
            throw new DebugRuntimeException("Unable to decrypt private security key, " + e.getMessage(), e);
        }
    }

    /**
     * The password is used both as hash input and as the Blowfish448 key. A null password fails
     * inside the try and comes out as a DebugRuntimeException.
     */
    public static PublicKey create(PrivateKey privateKey, String password) {
        if (privateKey == null) {
            return null;
        }

        byte[] bytes = privateKey.array();
        try {
            // Create our hash first

            final String hash = StringHasher.C42.hash(password);
            final byte[] hashBytes = hash.getBytes("UTF-8");

            // A 16-byte key becomes 56 bytes with 40 trailing zeros; longer keys pass through
            // unchanged.
            if (bytes.length < PrivateKey.KEY_LEN_IN_BYTES) {
                // pad a short key with zeros up to KEY_LEN_IN_BYTES
                final byte[] newKey = new byte[PrivateKey.KEY_LEN_IN_BYTES];
                System.arraycopy(bytes, 0, newKey, 0, bytes.length);
                bytes = newKey;
                log.info("Extend key to " + PrivateKey.KEY_LEN_IN_BYTES + " bytes (" + PrivateKey.KEY_LEN_IN_BITS + " bit)");
            }

            // Encrypt then Base64 encode the data
            final Blowfish448 encrypter = new Blowfish448(password.getBytes("UTF-8"), PrivateKey.KEY_LEN_IN_BITS);
            byte[] keyBytes = encrypter.encrypt(bytes);

            // Four bytes for the length prefix plus both parts, e.g. 4 + encrypted length + hash
            // length; getPrivateKey reads them back in this order.
            final ByteBuffer buf = ByteBuffer.allocate(4 + keyBytes.length + hashBytes.length);
            buf.putInt(keyBytes.length);
            buf.put(keyBytes);
            buf.put(hashBytes);
            keyBytes = encoder.encodeWithoutNewlines(buf.array()).getBytes("UTF-8");

            return new PublicKey(keyBytes);
        } catch (final Throwable e) {
            throw new DebugRuntimeException("Unable to generate private encryption security key, " + e.getMessage(), e);
        }
    }

    /**
     * Generate a new 448 bit private key and return it encrypted by the password.
     * 
     * @return PublicKey (encrypted private key)
     */
    public static PublicKey generateKey(String password) {
        final PrivateKey privateKey = new PrivateKey();
        final PublicKey key = create(privateKey, password);
        return key;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        // The size is the bit count of the encoded bytes, not of the decrypted key.
        if (length() > 0) {
            buffer.append("checksum=").append(getChecksum().asHex());
            buffer.append(", size=").append(length() * 8);
        } else {
            buffer.append("EMPTY");
        }
        buffer.append(" ]");
        return buffer.toString();
    }

}
