// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

public class Int8 extends IntegerParameter {

    public Int8() {
        this(0);
    }

    public Int8(long value) {
        super(1, true, value);
    }
}
