/*
 * duplicate shares the bytes but has its own position and limit, so moving the copy to position 0
 * leaves the caller's buffer untouched.
 */
package com.renrilin.crypto;

import java.nio.ByteBuffer;

/**
 * An MD5 fed whole buffers: each update digests the buffer from its start up to its limit, whatever its position
 * (a buffer just filled by a channel read, or a freshly mapped one). The buffer's position is not changed.
 */
public class ByteBufferMD5 extends MD5 {

    @Override
    public void update(ByteBuffer buf) {
        ByteBuffer whole = buf.duplicate();
        whole.position(0);
        super.update(whole);
    }
}
