// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

public class Int extends IntegerParameter {

    public Int() {
        this(0);
    }

    public Int(long value) {
        super(4, true, value);
    }
}
