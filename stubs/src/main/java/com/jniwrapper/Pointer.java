// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

import java.nio.ByteBuffer;

/**
 * A pointer to another parameter. With no native memory behind it, its address is written as
 * zero.
 */
public class Pointer extends Parameter {

    static final int SIZE = "64".equals(System.getProperty("sun.arch.data.model")) ? 8 : 4;

    private final Parameter referencedObject;
    private final boolean isNull;

    public Pointer(Parameter referencedObject) {
        this(referencedObject, referencedObject == null);
    }

    public Pointer(Parameter referencedObject, boolean isNull) {
        this.referencedObject = referencedObject;
        this.isNull = isNull;
    }

    public Parameter getReferencedObject() {
        return referencedObject;
    }

    public boolean isNull() {
        return isNull;
    }

    public int getLength() {
        return SIZE;
    }

    protected void write(ByteBuffer buffer) {
        if (SIZE == 8) {
            buffer.putLong(0L);
        } else {
            buffer.putInt(0);
        }
    }

    public String toString() {
        return "Pointer[" + referencedObject + "]";
    }

    /** An untyped pointer (void*), held as its address. */
    public static class Void extends Parameter {

        private long value;

        public Void() {
        }

        public Void(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }

        public void setValue(long value) {
            this.value = value;
        }

        public boolean isNull() {
            return value == 0L;
        }

        public int getLength() {
            return SIZE;
        }

        protected void write(ByteBuffer buffer) {
            if (SIZE == 8) {
                buffer.putLong(value);
            } else {
                buffer.putInt((int) value);
            }
        }

        public String toString() {
            return "0x" + Long.toHexString(value);
        }
    }
}
