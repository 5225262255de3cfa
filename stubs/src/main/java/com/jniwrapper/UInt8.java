// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

public class UInt8 extends IntegerParameter {

    public UInt8() {
        this(0);
    }

    public UInt8(long value) {
        super(1, false, value);
    }
}
