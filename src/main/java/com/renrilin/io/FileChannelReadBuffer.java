/*
 * Gives reads at long positions over a file channel by keeping a window of bytes copied from the
 * file starting at windowStart. Every read advances the logical position, and fill reloads the
 * window from that position only when the position falls outside it, so sequential reads are
 * served from memory and a jump costs one reload. The window is either a fresh 64 KiB heap buffer
 * or the buffer of a MemoryRegion; each reload overwrites that buffer, so two read buffers holding
 * the same region spoil each other's windows.
 */
package com.renrilin.io;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A {@link ReadBuffer} over a file channel, read through a window buffer so that large files need not be held in
 * memory. The capacity is the channel size when the buffer is made; a failed read throws {@link ReadBufferException}.
 */
public class FileChannelReadBuffer implements ReadBuffer {

    private static final int DEFAULT_WINDOW_SIZE = 64 * 1024;

    private final FileChannel channel;
    private final ByteBuffer window;
    /**
     * The channel size taken at construction: bytes a file gains later are never read, and a file
     * that shrinks makes fill throw ReadBufferException.
     */
    private final long capacity;

    /** file position of the first byte in the window */
    private long windowStart;
    /**
     * The logical read position, kept apart from the channel's own position because every channel
     * read names its offset explicitly.
     */
    private long position;

    public FileChannelReadBuffer(FileChannel channel) throws IOException {
        this(channel, ByteBuffer.allocate(DEFAULT_WINDOW_SIZE));
    }

    public FileChannelReadBuffer(FileChannel channel, MemoryRegion memoryRegion) throws IOException {
        this(channel, memoryRegion.getBuffer());
    }

    private FileChannelReadBuffer(FileChannel channel, ByteBuffer window) throws IOException {
        this.channel = channel;
        this.window = window;
        this.capacity = channel.size();
        // A limit of 0 marks the window empty, so the hit test in fill fails and the first read
        // always loads from the file.
        this.window.limit(0);
    }

    public long capacity() {
        return capacity;
    }

    public long position() {
        return position;
    }

    public ReadBuffer position(long newPosition) {
        // The position may equal capacity, the end, where hasRemaining is false and get throws
        // BufferUnderflowException.
        if (newPosition < 0 || newPosition > capacity) {
            throw new IllegalArgumentException("position=" + newPosition + ", capacity=" + capacity);
        }
        this.position = newPosition;
        return this;
    }

    public long remaining() {
        return capacity - position;
    }

    public boolean hasRemaining() {
        return position < capacity;
    }

    public byte get() {
        if (!hasRemaining()) {
            throw new BufferUnderflowException();
        }
        fill();
        // After fill, position lies within the window, so the difference from windowStart is below
        // the limit and fits in an int.
        byte b = window.get((int) (position - windowStart));
        position++;
        return b;
    }

    public ReadBuffer get(byte[] dst) {
        return get(dst, 0, dst.length);
    }

    public ReadBuffer get(byte[] dst, int offset, int length) {
        // The check runs before any copying, so an underflow leaves dst and the position
        // unchanged.
        if (length > remaining()) {
            throw new BufferUnderflowException();
        }
        int done = 0;
        while (done < length) {
            fill();
            int inWindow = (int) (position - windowStart);
            // Takes only what the window holds past the position and lets the loop refill for the
            // rest, e.g. 100000 bytes from position 0 with a 64 KiB window copy 65536, then 34464.
            int n = Math.min(length - done, window.limit() - inWindow);
            for (int i = 0; i < n; i++) {
                dst[offset + done + i] = window.get(inWindow + i);
            }
            done += n;
            position += n;
        }
        return this;
    }

    /**
     * Makes sure the window holds the byte at the current position.
     */
    private void fill() {
        // A hit means the byte at position is already loaded, so no file read is needed.
        if (position >= windowStart && position < windowStart + window.limit()) {
            return;
        }
        try {
            window.clear();
            windowStart = position;
            while (window.hasRemaining()) {
                // Positional reads leave the channel's own position untouched; short reads repeat
                // until the window is full or the file ends.
                int n = channel.read(window, windowStart + window.position());
                // A read returns -1 at end of file, which stops the loop with whatever was read so
                // far.
                if (n <= 0) {
                    break;
                }
            }
            window.flip();
            // An empty window means the file is now shorter than capacity; without this throw, the
            // caller would index past the window's limit.
            if (window.limit() == 0) {
                throw new ReadBufferException("No bytes at " + position + ", the file is shorter than " + capacity);
            }
        } catch (IOException e) {
            throw new ReadBufferException("Unable to read at " + position + ", " + e, e);
        }
    }

    @Override
    public String toString() {
        return "FileChannelReadBuffer[position=" + position + ", capacity=" + capacity + "]";
    }
}
