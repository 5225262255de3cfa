// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.macosx.cocoa.nsautoreleasepool;

import com.jniwrapper.macosx.cocoa.nsobject.NSObject;

/** An autorelease pool for the calling thread. */
public class NSAutoreleasePool extends NSObject {

    /** @param drainOnRelease whether releasing the pool also drains it */
    public NSAutoreleasePool(boolean drainOnRelease) {
        // drainOnRelease is ignored, and this always throws.
        super("NSAutoreleasePool");
    }
}
