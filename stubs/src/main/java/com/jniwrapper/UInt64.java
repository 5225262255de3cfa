// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

public class UInt64 extends IntegerParameter {

    public UInt64() {
        this(0);
    }

    public UInt64(long value) {
        super(8, false, value);
    }
}
