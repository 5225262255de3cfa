/*
 * Hands out slices of one fixed byte array in ring order: allocate wraps the slice starting at
 * allocIndex in a SharedMemoryBuffer and advances allocIndex, and free moves freeIndex forward as
 * memory comes back. When a request fits neither before the array end nor, after wrapping, before
 * freeIndex, allocate waits on the lock until free or close wakes it. An allocIndex of -1 marks
 * the array as fully returned, and the next allocation then restarts both indexes at 0.
 */
package com.renrilin.nio.shared;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SharedMemory {
    private static final Logger log = Logger.getLogger(SharedMemory.class.getName());

    // ============================================================================================= DEFINES

    public static final class SharedMemoryClosedException extends IOException {
        private static final long serialVersionUID = -8381291340300874691L;
    }

    // ============================================================================================= FIELDS

    private final byte[] b;
    /**
     * Start of the next slice; -1 means nothing is outstanding.
     */
    private int allocIndex = -1;
    /**
     * Free space runs from allocIndex up to freeIndex, across the array end when freeIndex is the
     * smaller one.
     */
    private int freeIndex;
    private boolean closed;

    private final Object[] monitor = new Object[0];
    /**
     * Length of a blocked request, kept only for toString.
     */
    private int waitingAllocLength;

    // ============================================================================================= CONSTRUCTOR

    public SharedMemory(int size) {
        b = new byte[size];
    }

    // ============================================================================================= PUBLIC

    public final void close() {
        // Blocked allocate calls wake, see closed and throw SharedMemoryClosedException.
        closed = true;
        synchronized(monitor) {
            monitor.notifyAll();
        }
    }

    /** If the memory here is entirely used up, this method will WAIT for a free to occur before getting the request. */
    public final SharedMemoryBuffer allocate(int length) throws SharedMemoryClosedException {
        assert length <= b.length : "Internal buffer too small for requested length=" + length + ", " + this;
        synchronized (monitor) {
            do {
                if (closed) {
                    throw new SharedMemoryClosedException();
                } else if (freeIndex < allocIndex) { // ___f_______a
                    int numAtEnd = b.length - allocIndex;
                    if (numAtEnd >= length) {
                        return wrap(length);
                    } else if (freeIndex >= length) {
                        // The bytes from the old allocIndex to the array end go unused until
                        // allocation passes them again.
                        allocIndex = 0; // Reset back to 0
                        return wrap(length);
                    }
                } else if (allocIndex < freeIndex) {
                    if (allocIndex == -1) {
                        allocIndex = 0;
                        freeIndex = 0;
                        return wrap(length);
                    } else {                        // ______a______f___
                        if ((freeIndex - allocIndex) >= length) {
                            return wrap(length);
                        }
                    }
                }
                try {
                    long start = System.currentTimeMillis();
                    waitingAllocLength = length;
                    monitor.wait();
                    if (log.isLoggable(Level.FINER)) {
                        log.finer("SHARED MEM After waiting to allocate. waited(ms)=" + (System.currentTimeMillis()-start) + ", " + this);
                    }
                } catch (InterruptedException e) {
                    Thread.interrupted(); // clear interrupt so we can wait again
                } finally {
                    waitingAllocLength = 0;
                }
            } while(true);
        }
    }

    private final SharedMemoryBuffer wrap(int length) {
        ByteBuffer b = ByteBuffer.wrap(this.b, allocIndex, length);
        // The buffer is given its slice's end offset.
        allocIndex = allocIndex + length;
        return new SharedMemoryBuffer(this, b, allocIndex);
    }

    // ============================================================================================= FRIENDS

    final void free(int freeIndex) {
        synchronized (monitor) {
            this.freeIndex = freeIndex;
            // Equal indexes mean everything handed out has come back, so the next allocate
            // restarts at 0.
            if (allocIndex == this.freeIndex) {
                allocIndex = -1; // Triggers reset
            }
            // notifyAll wakes every waiter so each can recheck whether its request fits.
            monitor.notifyAll();
        }
    }

    // ============================================================================================= OBJECT OVERRIDES

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("SharedMemory[");
        b.append("b.length = ").append(this.b.length);
        b.append(", allocIndex = ").append(allocIndex);
        b.append(", freeIndex = ").append(freeIndex);
        b.append(", closed = ").append(closed);
        b.append(", waitingAllocLength = ").append(waitingAllocLength);
        b.append("]");
        return b.toString();
    }
}
