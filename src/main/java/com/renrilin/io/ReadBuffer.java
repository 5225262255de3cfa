package com.renrilin.io;

/**
 * A read-only buffer over some data (in memory or a file) addressed with long positions, in the manner of
 * {@link java.nio.ByteBuffer}. Reading past the end throws {@link java.nio.BufferUnderflowException}.
 */
public interface ReadBuffer {

    /** @return the total number of bytes in the buffer */
    public long capacity();

    /** @return the current read position */
    public long position();

    /** Moves the read position. */
    public ReadBuffer position(long newPosition);

    /** @return bytes from the position to the end */
    public long remaining();

    public boolean hasRemaining();

    /** Reads the next byte. */
    public byte get();

    /** Fills dst from the current position, advancing it. */
    public ReadBuffer get(byte[] dst);

    /** Reads length bytes into dst at offset, advancing the position. */
    public ReadBuffer get(byte[] dst, int offset, int length);
}
