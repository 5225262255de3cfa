// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

public class ULongInt extends IntegerParameter {

    public ULongInt() {
        this(0);
    }

    public ULongInt(long value) {
        super(cLongLength(), false, value);
    }
}
