/*
 * Wraps exactly 32 bytes as a ByteArray-based SHA-256 value. Its factories hash byte arrays,
 * ByteBuffers or UTF-8 strings through SHA256Digest, and it also supplies an all-zero value and a
 * fixed all-0xff value.
 */
package com.renrilin.crypto;

import com.renrilin.hash.SHA256Digest;
import com.renrilin.utils.ByteArray;
import com.google.common.base.Charsets;

import java.nio.ByteBuffer;

/**
 * Utility class for handling SHA256 value.
 */
public class SHA256Value extends ByteArray {
    private static final long serialVersionUID = -8108616929377504699L;
    public static SHA256Value DELETED = new SHA256Value(new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, });

    public static final int LENGTH = 32;

    public SHA256Value(byte[] internal) {
        super(internal);
        // The length check runs after super(), so a wrong length throws a RuntimeException; for
        // example, a 20-byte array fails with length=20.
        if (internal.length != LENGTH) {
            throw new RuntimeException("Invalid SHA-256 checksum length=" + internal.length);
        }
    }

    /**
     * Generate a null (all zero) checksum.
     */
    public static SHA256Value createNull() {
        return new SHA256Value(new byte[LENGTH]);
    }

    public static SHA256Value generateChecksum(byte[] value) {
        SHA256Digest sha = new SHA256Digest();
        sha.update(value);
        return sha.getChecksum();
    }

    public static SHA256Value generateChecksum(ByteBuffer buffer) {
        // Hashes from the buffer's position to its limit through its backing array, so the buffer
        // must be array-backed.
        SHA256Digest sha = new SHA256Digest();
        sha.update(buffer);
        return sha.getChecksum();
    }

    public static SHA256Value newSha256Value(byte[] value) {
        // Maps null to null instead of throwing. Any non-null array must still be exactly 32 bytes
        // long.
        return value != null ? new SHA256Value(value) : null;
    }

    /**
     * Checksum of the UTF-8 bytes of the given string.
     */
    public static SHA256Value generateChecksum(String string) {
        // The fixed UTF-8 encoding makes the result the same on every platform, unlike
        // MD5Digest.update(String), which uses the default charset.
        return generateChecksum(string.getBytes(Charsets.UTF_8));
    }
}
