// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

public class UInt extends IntegerParameter {

    public UInt() {
        this(0);
    }

    public UInt(long value) {
        super(4, false, value);
    }
}
