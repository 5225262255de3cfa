// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

/**
 * A native library named by file or short name. Its functions cannot be called on this machine,
 * so loading fails and a looked-up function refuses to run.
 */
public class Library {

    private final String name;

    public Library(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void load() {
        throw new UnsatisfiedLinkError(Parameter.NOT_AVAILABLE + ": " + name);
    }

    public Function getFunction(String functionName) {
        return new Function(this, functionName);
    }

    public String toString() {
        return name;
    }
}
