/*
 * Wraps one slice of a shared memory ring as a ByteBuffer view and remembers where the slice
 * starts and where its data ends, so a reader can rewind with reset() and read the data again.
 * Freeing passes the slice's end offset back to the SharedMemory, which needs slices back in
 * allocation order. The freed flag keeps a second free() from handing the same offset back twice.
 */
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
    /**
     * Not final because updateOriginalLimit() can shrink it after less data than the slice holds
     * was written; reset() then restores this limit rather than the allocated one.
     */
    private int originalLimit;
    private final int endIndex;
    private boolean freed;

    /**
     * The buffer is marked at its first byte, so ByteBuffer.reset() returns there.
     * 
     * @param endIndex the offset in the shared array right after this slice
     */
    SharedMemoryBuffer(SharedMemory sharedMemory, ByteBuffer buffer, int endIndex) {
        this.sharedMemory = sharedMemory;
        this.buffer = buffer;
        this.originalPosition = buffer.position();
        this.originalLimit = buffer.limit();
        this.endIndex = endIndex;
        buffer.mark();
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
     * Keeps the buffer's current limit as the end of the slice's data, for a slice the data did not
     * fill.
     */
    public void updateOriginalLimit() {
        this.originalLimit = this.buffer.limit();
    }

    /**
     * Moves the position back to the slice's first byte and the limit to the end of its data.
     */
    public void reset() {
        this.buffer.limit(this.originalLimit);
        this.buffer.position(this.originalPosition);
    }

    /**
     * Only the first call acts.
     */
    public void free() {
        // The flag is tested and set under this object's lock, so of two racing callers only one
        // reaches sharedMemory.free; that call runs after the lock is released.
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
        return "SharedMemoryBuffer[" + this.buffer + ", originalPosition=" + this.originalPosition + ", originalLimit=" + this.originalLimit + ", endIndex=" + this.endIndex + ", freed=" + this.freed + "]";
    }
}
