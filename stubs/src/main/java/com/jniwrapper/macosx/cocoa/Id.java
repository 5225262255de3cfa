// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.macosx.cocoa;

import com.jniwrapper.Pointer;

/** An Objective-C object pointer (id); nil when null. */
public class Id extends Pointer.Void {

    public Id() {
    }

    public Id(long value) {
        super(value);
    }
}
