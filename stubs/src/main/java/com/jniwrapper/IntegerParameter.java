// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

import java.nio.ByteBuffer;

/** A signed or unsigned integer of a fixed native width. */
public abstract class IntegerParameter extends Parameter {

    private final int length;
    private final boolean signed;
    private long value;

    protected IntegerParameter(int length, boolean signed, long value) {
        this.length = length;
        this.signed = signed;
        setValue(value);
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        if (length < 8) {
            int bits = length * 8;
            long mask = (1L << bits) - 1;
            value &= mask;
            if (signed && (value & (1L << (bits - 1))) != 0) {
                value |= ~mask;
            }
        }
        this.value = value;
    }

    public int getLength() {
        return length;
    }

    protected void write(ByteBuffer buffer) {
        switch (length) {
            case 1: buffer.put((byte) value); break;
            case 2: buffer.putShort((short) value); break;
            case 4: buffer.putInt((int) value); break;
            default: buffer.putLong(value); break;
        }
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((IntegerParameter) o).value == value;
    }

    public int hashCode() {
        return (int) (value ^ (value >>> 32));
    }

    public String toString() {
        return String.valueOf(value);
    }

    /** Width of a C long: 4 bytes on Windows and 32-bit systems, else 8. */
    static int cLongLength() {
        boolean windows = System.getProperty("os.name", "").startsWith("Windows");
        boolean is64 = "64".equals(System.getProperty("sun.arch.data.model"));
        return (!windows && is64) ? 8 : 4;
    }
}
