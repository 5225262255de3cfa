// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

/** A function of a native library. */
public class Function {

    private final Library library;
    private final String name;

    Function(Library library, String name) {
        this.library = library;
        this.name = name;
    }

    /** Calls the function, storing its result in returnValue. */
    public void invoke(Parameter returnValue, Parameter... parameters) {
        // Always throws in this stub; JNIWrapper calls the native function.
        throw new UnsupportedOperationException(Parameter.NOT_AVAILABLE + ": " + library.getName() + "." + name);
    }

    public String toString() {
        return library.getName() + "." + name;
    }
}
