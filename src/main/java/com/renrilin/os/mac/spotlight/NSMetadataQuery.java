/*
 * Thin wrapper that sends each Java call as an Objective-C message to a new NSMetadataQuery
 * instance. A search is set up with setPredicate and run with startQuery; results() returns a raw
 * pointer the caller must interpret.
 */
package com.renrilin.os.mac.spotlight;

import com.jniwrapper.Pointer;
import com.jniwrapper.macosx.cocoa.nsobject.NSObject;

/**
 * A Cocoa NSMetadataQuery: a Spotlight search.
 */
public class NSMetadataQuery extends NSObject {

    public NSMetadataQuery() {
        super("NSMetadataQuery");
    }

    public void setPredicate(NSPredicate predicate) {
        send("setPredicate:", predicate);
    }

    public void disableUpdates() {
        send("disableUpdates");
    }

    public void startQuery() {
        send("startQuery");
    }

    /** The NSArray of the items found. */
    public Pointer.Void results() {
        return send("results");
    }
}
