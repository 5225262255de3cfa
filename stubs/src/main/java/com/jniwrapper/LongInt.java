// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

public class LongInt extends IntegerParameter {

    public LongInt() {
        this(0);
    }

    public LongInt(long value) {
        super(cLongLength(), true, value);
    }
}
