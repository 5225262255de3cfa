// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

/** A NUL-terminated UTF-16 string. */
public class UnicodeString extends WideString {

    public UnicodeString() {
    }

    public UnicodeString(String value) {
        super(value);
    }
}
