// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.macosx.cocoa.nsdictionary;

import com.jniwrapper.Pointer;
import com.jniwrapper.macosx.cocoa.nsobject.NSObject;

public class NSDictionary extends NSObject {

    public NSDictionary(Pointer.Void object) {
        super(object);
    }

    public long count() {
        return sendForLong("count");
    }

    public long fileSize() {
        return sendForLong("fileSize");
    }

    public long fileHFSCreatorCode() {
        return sendForLong("fileHFSCreatorCode");
    }

    public long filePosixPermissions() {
        return sendForLong("filePosixPermissions");
    }

    public Pointer.Void keyEnumerator() {
        return send("keyEnumerator");
    }
}
