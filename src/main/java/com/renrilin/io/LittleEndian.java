/*
 * Assembles char, int and long values from consecutive bytes, least significant byte first,
 * ignoring the ByteBuffer's order setting. Each call advances the buffer by the value's width and
 * throws BufferUnderflowException if too few bytes remain.
 */
package com.renrilin.io;

import java.nio.ByteBuffer;

/**
 * Reads little-endian values from a buffer at its position (advancing it), whatever the buffer's own byte order.
 */
public final class LittleEndian {

    private LittleEndian() {
    }

    public static char getChar(ByteBuffer buf) {
        int b0 = buf.get() & 0xff;
        int b1 = buf.get() & 0xff;
        // The first byte becomes the low 8 bits, e.g. bytes 0x34 then 0x12 give 0x1234.
        return (char) (b0 | (b1 << 8));
    }

    public static int getInt(ByteBuffer buf) {
        int b0 = buf.get() & 0xff;
        int b1 = buf.get() & 0xff;
        int b2 = buf.get() & 0xff;
        int b3 = buf.get() & 0xff;
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    public static long getLong(ByteBuffer buf) {
        // The mask stops the low int's sign bit from spreading into the high 32 bits when it
        // widens to long.
        long low = getInt(buf) & 0xffffffffL;
        long high = getInt(buf) & 0xffffffffL;
        return low | (high << 32);
    }
}
