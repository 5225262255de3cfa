/*
 * Converts between unsigned values and big-endian byte arrays. Each reader widens its result one
 * size up, so it never comes out negative: a byte to short, a short to int, an int to long. The
 * writers take the wider value and keep only its low bits.
 */
package com.renrilin.io;

/**
 * Unsigned values read from and written to big-endian (network order) bytes.
 */
public final class Unsigned {

    private Unsigned() {
    }

    public static short fromUnsignedByte(byte[] bytes, int offset) {
        // The mask turns a byte into its unsigned value, e.g. 0xFF gives 255 rather than -1.
        return (short) (bytes[offset] & 0xff);
    }

    public static int fromUnsignedShort(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
    }

    public static int fromUnsignedShort(short value) {
        return value & 0xffff;
    }

    public static long fromUnsignedInt(byte[] bytes, int offset) {
        // The top byte is cast to long before shifting so bit 31 does not make the result
        // negative, e.g. FF 00 00 00 gives 4278190080.
        return ((long) (bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
            | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    /**
     * @return the low 16 bits of the value as a (signed) short, to be read back with {@link #fromUnsignedShort(short)}
     */
    public static short toUnsignedShort(int value) {
        // Values above 65535 lose their high bits; e.g. 65535 becomes the short -1, which
        // fromUnsignedShort reads back as 65535.
        return (short) (value & 0xffff);
    }

    public static byte[] toUnsignedShortArray(int value) {
        return new byte[] { (byte) (value >>> 8), (byte) value };
    }

    public static byte[] toUnsignedIntArray(long value) {
        // Only the low 32 bits are written, most significant byte first, so larger values wrap.
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }
}
