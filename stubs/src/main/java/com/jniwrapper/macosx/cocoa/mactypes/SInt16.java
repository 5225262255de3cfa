// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.macosx.cocoa.mactypes;

import com.jniwrapper.Int16;

/** The Mac SInt16 type. */
public class SInt16 extends Int16 {

    public SInt16() {
    }

    public SInt16(long value) {
        super(value);
    }
}
