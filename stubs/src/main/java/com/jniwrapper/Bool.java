// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

import java.nio.ByteBuffer;

/** A native 4-byte boolean. */
public class Bool extends Parameter {

    private boolean value;

    public Bool() {
    }

    public Bool(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public int getLength() {
        return 4;
    }

    protected void write(ByteBuffer buffer) {
        buffer.putInt(value ? 1 : 0);
    }

    public String toString() {
        return String.valueOf(value);
    }
}
