/*
 * Wraps one outgoing ByteBuffer with the limit it had when wrapped, and optionally the shared
 * memory holding it. A writer may lower the buffer's limit for a partial write and call resetLimit
 * to restore it. isEmpty measures progress against the saved limit, not the current one, and free
 * releases the shared memory at most once.
 */
package com.renrilin.nio;

import com.renrilin.nio.shared.SharedMemoryBuffer;

import java.nio.ByteBuffer;

/**
 * One buffer of outbound data. It keeps the limit it was made with, so a writer may shorten the
 * limit for one write and put it back. A buffer taken from shared memory gives its memory back on
 * free().
 */
public final class DataBuffer {

    private final ByteBuffer buffer;
    private final int originalLimit;
    private final SharedMemoryBuffer sharedMemoryBuffer;
    /**
     * Guarded by the synchronized free, so two threads cannot both release the memory.
     */
    private boolean freed;

    public DataBuffer(ByteBuffer buffer) {
        this(buffer, null);
    }

    /**
     * @param buffer the bytes to write, from the buffer's position to its limit
     * @param sharedMemoryBuffer the shared memory the bytes lie in, freed once they are written;
     *        or null
     */
    public DataBuffer(ByteBuffer buffer, SharedMemoryBuffer sharedMemoryBuffer) {
        this.buffer = buffer;
        // Read once here; later changes to the buffer's limit never move this value.
        this.originalLimit = buffer.limit();
        this.sharedMemoryBuffer = sharedMemoryBuffer;
    }

    public ByteBuffer getBuffer() {
        return this.buffer;
    }

    public int getOriginalLimit() {
        return this.originalLimit;
    }

    public void resetLimit() {
        // Undoes a temporary limit, so bytes held back by a shortened write become writable again.
        this.buffer.limit(this.originalLimit);
    }

    /**
     * True once every byte up to the original limit is written.
     */
    public boolean isEmpty() {
        // Original limit 100, limit lowered to 40 and position 40: the result is still false,
        // because 60 bytes remain.
        return this.buffer.position() >= this.originalLimit;
    }

    /**
     * Gives shared memory back; only the first call acts.
     */
    public synchronized void free() {
        // The flag is set before the release, so repeated or concurrent calls do nothing more.
        if (!this.freed) {
            this.freed = true;
            if (this.sharedMemoryBuffer != null) {
                this.sharedMemoryBuffer.free();
            }
        }
    }

    @Override
    public String toString() {
        return "DataBuffer[" + this.buffer + ", originalLimit=" + this.originalLimit + (this.sharedMemoryBuffer != null ? ", shared" : "") + "]";
    }
}
