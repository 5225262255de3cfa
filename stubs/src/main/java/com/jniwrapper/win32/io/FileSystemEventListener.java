// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.io;

/** Receives file-system changes. */
public interface FileSystemEventListener {

    void handle(FileSystemEvent event);
}
