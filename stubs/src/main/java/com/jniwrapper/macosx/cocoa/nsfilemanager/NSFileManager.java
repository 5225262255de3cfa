// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.macosx.cocoa.nsfilemanager;

import com.jniwrapper.Bool;
import com.jniwrapper.Pointer;
import com.jniwrapper.macosx.cocoa.nsobject.NSObject;

public class NSFileManager extends NSObject {

    public NSFileManager() {
        // Always throws in this stub, so no file manager is ever obtained.
        super("NSFileManager");
    }

    public Bool fileExistsAtPath(String path) {
        return new Bool(sendForLong("fileExistsAtPath:", path) != 0);
    }

    public Pointer.Void fileSystemAttributesAtPath(String path) {
        return send("fileSystemAttributesAtPath:", path);
    }

    public Pointer.Void fileAttributesAtPath_traverseLink(String path, boolean traverseLink) {
        return send("fileAttributesAtPath:traverseLink:", path, traverseLink);
    }
}
