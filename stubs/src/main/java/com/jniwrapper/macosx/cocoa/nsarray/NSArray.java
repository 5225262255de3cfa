// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.macosx.cocoa.nsarray;

import com.jniwrapper.Pointer;
import com.jniwrapper.macosx.cocoa.nsobject.NSObject;

public class NSArray extends NSObject {

    public NSArray(Pointer.Void object) {
        super(object);
    }

    public Pointer.Void objectEnumerator() {
        return send("objectEnumerator");
    }
}
