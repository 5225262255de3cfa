// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

public class Int16 extends IntegerParameter {

    public Int16() {
        this(0);
    }

    public Int16(long value) {
        super(2, true, value);
    }
}
