/*
 * Wraps a 16-byte digest as a ByteArray value for use as a map key, and offers static helpers that
 * treat the NULL sentinel array and a Java null as the same absent value when reading from or
 * writing to fixed-width fields.
 */
package com.renrilin.crypto;

import com.renrilin.utils.ByteArray;

import java.nio.ByteBuffer;

/**
 * An MD5 value is 16 bytes. Comparisons are performed internally on the byte array. This class is
 * mostly used for maps that need to have MD5 value as key.
 */
public class MD5Value extends ByteArray
{

    static final long serialVersionUID = -5620433760201584692L;

    public static final int LENGTH = 16;

    public static final byte[] NULL = new byte[LENGTH];

    public MD5Value(byte[] array)
    {
        super(array);
        // A null array passes the constructor; only a non-null array whose length is not 16 is
        // rejected.
        if (array != null && array.length != LENGTH) throw new RuntimeException("Invalid MD5 checksum length=" + array.length);
    }

    public static MD5Value newMD5Value(byte[] bytes)
    {
        return (bytes != null) ? new MD5Value(bytes) : null;
    }

    /**
     * Maps both null and an array equal to NULL to null, so callers test one absent value.
     */
    public static byte[] nullCheck(byte[] bytes)
    {
        return (bytes != null && !equals(bytes, NULL)) ? bytes : null;
    }

    /**
     * The reverse direction: a missing value becomes the NULL sentinel, so a writer always has 16
     * bytes to emit.
     */
    public static final byte[] toNullBytes(ByteArray ba)
    {
        return (ba != null) ? ba.array() : NULL;
    }

    public static boolean isNull(MD5Value val)
    {
        return (val == null) ? true : equals(val.array(), NULL);
    }

    public static byte[] getMD5Bytes(ByteBuffer buf)
    {
        return getMD5Bytes(buf, false);
    }

    /**
     * Always consumes exactly 16 bytes and advances buf; with fewer remaining, buf.get throws
     * BufferUnderflowException before any null check.
     */
    public static byte[] getMD5Bytes(ByteBuffer buf, boolean nullCheck)
    {
        byte[] bytes = new byte[LENGTH];
        buf.get(bytes);
        return nullCheck ? nullCheck(bytes) : bytes;
    }

}
