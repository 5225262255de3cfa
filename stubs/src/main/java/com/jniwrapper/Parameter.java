// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A value passed to or returned from a native function. Values are held in Java; a parameter that
 * is a member of a structure shares that structure's data buffer.
 */
public abstract class Parameter {

    static final String NOT_AVAILABLE = "native call not available on this machine";

    private Parameter container;

    public abstract int getLength();

    /** Writes the value in native layout. */
    protected abstract void write(ByteBuffer buffer);

    void setContainer(Parameter container) {
        this.container = container;
    }

    private Parameter root() {
        Parameter p = this;
        while (p.container != null) {
            p = p.container;
        }
        return p;
    }

    /** Offset of this value inside the buffer of the outermost structure holding it. */
    public int getDataBufferOffset() {
        if (container == null) {
            return 0;
        }
        return container.getDataBufferOffset() + container.offsetOf(this);
    }

    int offsetOf(Parameter member) {
        return 0;
    }

    public DataBuffer getDataBuffer() {
        // Each call copies the outermost structure's bytes anew, so writes to it never reach the
        // parameter; JNIWrapper gives the parameter's own memory.
        return new DataBuffer(toByteArray(root()));
    }

    public static byte[] toByteArray(Parameter parameter) {
        ByteBuffer buffer = ByteBuffer.allocate(parameter.getLength()).order(ByteOrder.nativeOrder());
        parameter.write(buffer);
        return buffer.array();
    }
}
