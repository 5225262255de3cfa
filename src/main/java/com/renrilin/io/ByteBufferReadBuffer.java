/*
 * Adapts a ByteBuffer to the ReadBuffer interface with a position of its own over the same bytes.
 * Reads move only this adapter's position. Capacity reports the wrapped buffer's limit.
 */
package com.renrilin.io;

import java.nio.ByteBuffer;

/**
 * A {@link ReadBuffer} over a {@link ByteBuffer} held in memory (or mapped). The buffer's own position is left alone;
 * a duplicate is read.
 */
public class ByteBufferReadBuffer implements ReadBuffer {

    private final ByteBuffer buffer;

    public ByteBufferReadBuffer(ByteBuffer buffer) {
        // The duplicate shares content and limit but not position; setting position 0 makes reads
        // start at the buffer's beginning even when the caller's position is further on.
        this.buffer = buffer.duplicate();
        this.buffer.position(0);
    }

    public long capacity() {
        return buffer.limit();
    }

    public long position() {
        return buffer.position();
    }

    public ReadBuffer position(long newPosition) {
        // Narrowed to int; a negative position or one past the limit makes ByteBuffer throw
        // IllegalArgumentException.
        buffer.position((int) newPosition);
        return this;
    }

    public long remaining() {
        return buffer.remaining();
    }

    public boolean hasRemaining() {
        return buffer.hasRemaining();
    }

    public byte get() {
        return buffer.get();
    }

    public ReadBuffer get(byte[] dst) {
        buffer.get(dst);
        return this;
    }

    public ReadBuffer get(byte[] dst, int offset, int length) {
        buffer.get(dst, offset, length);
        return this;
    }

    @Override
    public String toString() {
        return "ByteBufferReadBuffer[" + buffer + "]";
    }
}
