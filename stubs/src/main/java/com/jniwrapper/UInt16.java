// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

public class UInt16 extends IntegerParameter {

    public UInt16() {
        this(0);
    }

    public UInt16(long value) {
        super(2, false, value);
    }
}
