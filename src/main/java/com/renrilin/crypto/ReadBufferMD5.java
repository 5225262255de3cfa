/*
 * Extends MD5 with an update that drains a ReadBuffer from its position to its end, copying at
 * most 64 KiB at a time into one reused array and feeding each chunk to the digest.
 */
package com.renrilin.crypto;

import com.renrilin.io.ReadBuffer;

/**
 * An MD5 fed from a {@link ReadBuffer}, reading from its position to its end in chunks.
 */
public class ReadBufferMD5 extends MD5 {

    private static final int CHUNK = 64 * 1024;

    private final byte[] chunk = new byte[CHUNK];

    public void update(ReadBuffer buf) {
        while (buf.hasRemaining()) {
            int n = (int) Math.min(CHUNK, buf.remaining());
            buf.get(chunk, 0, n);
            update(chunk, 0, n);
        }
    }
}
