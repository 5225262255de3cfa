// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.macosx.cocoa.nsstring;

import com.jniwrapper.Pointer;
import com.jniwrapper.macosx.cocoa.nsobject.NSObject;

public class NSString extends NSObject {

    public NSString(Pointer.Void object) {
        super(object);
    }

    public String UTF8String() {
        // Always throws; JNIWrapper returns the text.
        throw new UnsupportedOperationException("native call not available on this machine");
    }
}
