// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

/** A TCHAR string; this stand-in always takes the wide (UTF-16) form. */
public class Str extends WideString {

    public Str() {
    }

    public Str(String value) {
        super(value);
    }
}
