// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

import java.nio.ByteBuffer;

/** A native double. */
public class DoubleFloat extends Parameter {

    private double value;

    public DoubleFloat() {
    }

    public DoubleFloat(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    public int getLength() {
        return 8;
    }

    protected void write(ByteBuffer buffer) {
        buffer.putDouble(value);
    }

    public String toString() {
        return String.valueOf(value);
    }
}
