// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

/** The bytes backing a parameter. */
public class DataBuffer {

    private final byte[] bytes;

    DataBuffer(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] readByteArray(int offset, int length) {
        byte[] out = new byte[length];
        System.arraycopy(bytes, offset, out, 0, length);
        return out;
    }
}
