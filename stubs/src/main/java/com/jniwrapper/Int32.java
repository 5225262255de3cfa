// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

public class Int32 extends IntegerParameter {

    public Int32() {
        this(0);
    }

    public Int32(long value) {
        super(4, true, value);
    }
}
