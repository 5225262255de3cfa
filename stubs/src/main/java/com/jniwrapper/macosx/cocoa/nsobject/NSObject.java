// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.macosx.cocoa.nsobject;

import com.jniwrapper.Pointer;
import com.jniwrapper.macosx.cocoa.Id;

/** An Objective-C object; messages to it go through the Objective-C runtime. */
public class NSObject extends Id {

    /** A new, initialized instance of the named Objective-C class (alloc, init). */
    protected NSObject(String className) {
        // Always throws, like every message-sending method below, where JNIWrapper would create
        // the object or send the message through the Objective-C runtime.
        throw new UnsupportedOperationException("native call not available on this machine");
    }

    /** Wraps an existing object. */
    public NSObject(Pointer.Void object) {
        super(object == null ? 0L : object.getValue());
    }

    /** Sends a message to this object (objc_msgSend) and gives back its object result. */
    protected Id send(String selector, Object... arguments) {
        throw new UnsupportedOperationException("native call not available on this machine");
    }

    /** Sends a message to the named Objective-C class and gives back its object result. */
    protected static Id sendToClass(String className, String selector, Object... arguments) {
        throw new UnsupportedOperationException("native call not available on this machine");
    }

    /** Sends a message to this object and gives back its integer result. */
    protected long sendForLong(String selector, Object... arguments) {
        throw new UnsupportedOperationException("native call not available on this machine");
    }
}
