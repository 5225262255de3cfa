// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

import java.nio.ByteBuffer;

/** A native UTF-16 code unit. */
public class UnicodeChar extends Parameter {

    private char value;

    public UnicodeChar() {
    }

    public int getLength() {
        return 2;
    }

    protected void write(ByteBuffer buffer) {
        buffer.putChar(value);
    }

    public String toString() {
        return String.valueOf(value);
    }
}
