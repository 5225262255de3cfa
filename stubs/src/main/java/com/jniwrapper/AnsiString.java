// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/** A NUL-terminated native byte string in the platform charset. */
public class AnsiString extends Parameter {

    private byte[] bytes;

    /** An empty buffer that holds up to maxLength bytes, terminator included. */
    public AnsiString(int maxLength) {
        bytes = new byte[maxLength];
    }

    public AnsiString(String value) {
        setValue(value);
    }

    /** The given bytes, taken as they are, plus a terminator. */
    public AnsiString(byte[] value) {
        bytes = new byte[value.length + 1];
        System.arraycopy(value, 0, bytes, 0, value.length);
    }

    public String getValue() {
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, Charset.defaultCharset());
    }

    public void setValue(String value) {
        byte[] b = value.getBytes(Charset.defaultCharset());
        bytes = new byte[b.length + 1];
        System.arraycopy(b, 0, bytes, 0, b.length);
    }

    public int getLength() {
        return bytes.length;
    }

    protected void write(ByteBuffer buffer) {
        buffer.put(bytes);
    }

    public String toString() {
        return getValue();
    }
}
