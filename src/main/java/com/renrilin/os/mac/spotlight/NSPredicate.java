/*
 * Wraps the object that results from sending predicateWithFormat: to the NSPredicate class. The
 * private constructor leaves that factory as the only way to get one.
 */
package com.renrilin.os.mac.spotlight;

import com.jniwrapper.Pointer;
import com.jniwrapper.macosx.cocoa.nsobject.NSObject;

/**
 * A Cocoa NSPredicate.
 */
public class NSPredicate extends NSObject {

    private NSPredicate(Pointer.Void object) {
        super(object);
    }

    /** [NSPredicate predicateWithFormat:format] */
    public static NSPredicate predicateWithFormat(String format) {
        return new NSPredicate(sendToClass("NSPredicate", "predicateWithFormat:", format));
    }
}
