// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

import java.nio.ByteBuffer;

/** A NUL-terminated native UTF-16 string. */
public class WideString extends Parameter {

    private String value = "";

    public WideString() {
    }

    public WideString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public int getLength() {
        return (value.length() + 1) * 2;
    }

    protected void write(ByteBuffer buffer) {
        for (int i = 0; i < value.length(); i++) {
            buffer.putChar(value.charAt(i));
        }
        buffer.putChar((char) 0);
    }

    public String toString() {
        return value;
    }
}
