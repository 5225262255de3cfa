// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.com;

/** COM library calls. */
public class ComFunctions {

    private ComFunctions() {
    }

    /** CoInitialize on the calling thread. */
    public static void coInitialize() {
        // Always throws; JNIWrapper initializes COM.
        throw new UnsupportedOperationException("native call not available on this machine");
    }
}
