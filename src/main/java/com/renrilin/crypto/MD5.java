/*
 * Wraps a JDK MessageDigest for MD5 so bytes can be fed from arrays, buffers, strings and single
 * values, and the digest read without ending the running computation. The static generateChecksum
 * helpers each build a fresh instance, feed one input and return its digest. The constructor turns
 * a missing MD5 provider into an unchecked exception, so callers need not handle the checked one.
 */
package com.renrilin.crypto;

import com.renrilin.utils.ByteArray;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An MD5 digest fed piece by piece. {@link #getValue()} returns the digest of everything fed so far and leaves it
 * in place; {@link #init()} starts over.
 */
public class MD5 {

    /**
     * Running state shared by every update; getValue reads a clone, so this state keeps
     * accumulating.
     */
    private final MessageDigest digest;

    public MD5() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is not available", e);
        }
    }

    /**
     * Starts over, dropping anything fed so far.
     */
    public void init() {
        digest.reset();
    }

    public final void update(byte b) {
        digest.update(b);
    }

    /**
     * Feeds the low byte of the value.
     */
    public final void update(int i) {
        // Only the low eight bits are fed: 0x1234 feeds 0x34 and the rest is discarded.
        digest.update((byte) (i & 0xff));
    }

    public final void update(byte[] bytes) {
        digest.update(bytes);
    }

    public final void update(byte[] bytes, int offset, int length) {
        digest.update(bytes, offset, length);
    }

    /**
     * Feeds the remaining bytes of the buffer, leaving its position unchanged.
     */
    public void update(ByteBuffer buf) {
        // Reading a duplicate advances only the copy's position, so the caller's buffer keeps its
        // position and limit.
        digest.update(buf.duplicate());
    }

    public final void update(ByteArray ba) {
        // Feeds the whole array returned by array(), with no offset or length.
        digest.update(ba.array());
    }

    /**
     * Feeds the string's bytes in the platform charset.
     */
    public final void update(String s) {
        // The same string can give different digests on platforms with different default charsets;
        // the char[] overload gives a fixed encoding.
        digest.update(s.getBytes());
    }

    /**
     * @return the 16-byte digest of everything fed since construction or the last {@link #init()}
     */
    public byte[] getValue() {
        try {
            // Digesting a clone leaves the original unreset, so more updates can follow and a
            // later getValue covers all input.
            return ((MessageDigest) digest.clone()).digest();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException("MD5 digest cannot be copied", e);
        }
    }

    public static byte[] generateChecksum(byte[] bytes) {
        MD5 md5 = new MD5();
        md5.update(bytes);
        return md5.getValue();
    }

    public static byte[] generateChecksum(byte[] bytes, int offset, int length) {
        MD5 md5 = new MD5();
        md5.update(bytes, offset, length);
        return md5.getValue();
    }

    /**
     * Digest of the remaining bytes of the buffer; its position is not changed.
     */
    public static byte[] generateChecksum(ByteBuffer buf) {
        MD5 md5 = new MD5();
        md5.update(buf);
        return md5.getValue();
    }

    public static byte[] generateChecksum(String str) {
        MD5 md5 = new MD5();
        md5.update(str);
        return md5.getValue();
    }

    /**
     * Digest of the characters as two big-endian bytes each, the same on every platform.
     */
    public static byte[] generateChecksum(char[] chars) {
        // Each char becomes two bytes, high byte first: the array {'A'} is digested as 0x00 0x41.
        ByteBuffer buf = ByteBuffer.allocate(2 * chars.length);
        for (int i = 0; i < chars.length; i++) {
            buf.putChar(chars[i]);
        }
        return generateChecksum(buf.array());
    }
}
