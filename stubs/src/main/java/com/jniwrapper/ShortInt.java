// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

public class ShortInt extends IntegerParameter {

    public ShortInt() {
        this(0);
    }

    public ShortInt(long value) {
        super(2, true, value);
    }
}
