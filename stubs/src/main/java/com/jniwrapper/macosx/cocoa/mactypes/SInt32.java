// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.macosx.cocoa.mactypes;

import com.jniwrapper.Int32;

/** The Mac SInt32 type. */
public class SInt32 extends Int32 {

    public SInt32() {
    }
}
