// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.macosx.cocoa.nsfilewrapper;

import com.jniwrapper.Pointer;
import com.jniwrapper.macosx.cocoa.Id;
import com.jniwrapper.macosx.cocoa.nsobject.NSObject;

public class NSFileWrapper extends NSObject {

    public NSFileWrapper() {
        // Always throws in this stub, so no file wrapper is ever made.
        super("NSFileWrapper");
    }

    public Id initWithPath(String path) {
        return send("initWithPath:", path);
    }

    public boolean isRegularFile() {
        return sendForLong("isRegularFile") != 0;
    }

    public boolean isDirectory() {
        return sendForLong("isDirectory") != 0;
    }

    public Pointer.Void fileAttributes() {
        return send("fileAttributes");
    }
}
