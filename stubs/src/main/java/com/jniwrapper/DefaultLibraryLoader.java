// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

import java.util.ArrayList;
import java.util.List;

/** Keeps the folders searched for native libraries. */
public class DefaultLibraryLoader {

    private static final DefaultLibraryLoader instance = new DefaultLibraryLoader();

    private final List<String> paths = new ArrayList<String>();

    public static DefaultLibraryLoader getInstance() {
        return instance;
    }

    /**
     * Paths are only stored; JNIWrapper searches them when loading libraries.
     */
    public synchronized void addPath(String path) {
        if (path != null && !paths.contains(path)) {
            paths.add(path);
        }
    }
}
