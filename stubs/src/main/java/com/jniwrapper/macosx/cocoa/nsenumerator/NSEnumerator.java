// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.macosx.cocoa.nsenumerator;

import com.jniwrapper.Pointer;
import com.jniwrapper.macosx.cocoa.Id;
import com.jniwrapper.macosx.cocoa.nsobject.NSObject;

public class NSEnumerator extends NSObject {

    public NSEnumerator(Pointer.Void object) {
        super(object);
    }

    /** The next object, or nil at the end. */
    public Id nextObject() {
        return send("nextObject");
    }
}
