// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32;

/**
 * A Win32 function that comes in ANSI and wide forms; its name carries the "W" suffix because
 * this stand-in passes strings in their wide form.
 */
public class FunctionName {

    private final String name;

    public FunctionName(String name) {
        this.name = name;
    }

    public String toString() {
        return name + "W";
    }
}
