package com.renrilin.nio.shared;

import java.nio.ByteBuffer;

/**
 * One slice of a SharedMemory ring. free() hands the slice back; slices must be freed in the
 * order they were allocated.
 */
public final class SharedMemoryBuffer {

    private final SharedMemory sharedMemory;
    private final ByteBuffer buffer;
    private final int originalPosition;
    private final int endIndex;
    private boolean freed;

    /**
     * @param endIndex the offset in the shared array right after this slice
     */
    SharedMemoryBuffer(SharedMemory sharedMemory, ByteBuffer buffer, int endIndex) {
        this.sharedMemory = sharedMemory;
        this.buffer = buffer;
        this.originalPosition = buffer.position();
        this.endIndex = endIndex;
    }

    public ByteBuffer getBuffer() {
        return this.buffer;
    }

    /**
     * The position of the slice's first byte.
     */
    public int getOriginalPosition() {
        return this.originalPosition;
    }

    /**
     * Moves the position back to the slice's first byte; the limit stays.
     */
    public void reset() {
        this.buffer.position(this.originalPosition);
    }

    /**
     * Only the first call acts.
     */
    public void free() {
        synchronized (this) {
            if (this.freed) {
                return;
            }
            this.freed = true;
        }
        this.sharedMemory.free(this.endIndex);
    }

    @Override
    public String toString() {
        return "SharedMemoryBuffer[" + this.buffer + ", originalPosition=" + this.originalPosition + ", endIndex=" + this.endIndex + ", freed=" + this.freed + "]";
    }
}
