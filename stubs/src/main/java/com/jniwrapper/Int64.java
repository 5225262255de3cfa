// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

public class Int64 extends IntegerParameter {

    public Int64() {
        this(0);
    }

    public Int64(long value) {
        super(8, true, value);
    }
}
