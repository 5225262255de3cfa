/*
 * Owns one heap ByteBuffer of a fixed size and hands out that same buffer for each reuse as a read
 * window.
 */
package com.renrilin.io;

import java.nio.ByteBuffer;

/**
 * A reusable block of memory that a {@link FileChannelReadBuffer} reads a file through. Sharing one region between
 * read buffers avoids allocating a new window for each file.
 */
public class MemoryRegion {

    private final ByteBuffer buffer;

    public MemoryRegion(int size) {
        this.buffer = ByteBuffer.allocate(size);
    }

    /**
     * @return the backing buffer, cleared for a fresh use
     */
    public ByteBuffer getBuffer() {
        // Clearing resets position and limit but not the contents, so each caller gets the full
        // capacity while earlier bytes remain until overwritten.
        buffer.clear();
        return buffer;
    }
}
