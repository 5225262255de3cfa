// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

import java.nio.ByteBuffer;

/** A fixed-size native array held as raw bytes. */
public class PrimitiveArray extends Parameter {

    private final byte[] bytes;

    public PrimitiveArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public PrimitiveArray(Parameter elementType, int count) {
        this.bytes = new byte[elementType.getLength() * count];
    }

    public PrimitiveArray(Class<? extends Parameter> elementClass, int count) {
        this(newElement(elementClass), count);
    }

    private static Parameter newElement(Class<? extends Parameter> elementClass) {
        try {
            return elementClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot create array element " + elementClass, e);
        }
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getLength() {
        return bytes.length;
    }

    protected void write(ByteBuffer buffer) {
        buffer.put(bytes);
    }

    public String toString() {
        return "PrimitiveArray[" + bytes.length + " bytes]";
    }
}
