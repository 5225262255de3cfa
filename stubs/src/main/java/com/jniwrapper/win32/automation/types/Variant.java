// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.automation.types;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;

/** A COM VARIANT holding a string, a 32-bit integer or an automation object. */
public class Variant {

    private final Object value;

    public Variant(BStr value) {
        this.value = value;
    }

    public Variant(Int32 value) {
        this.value = value;
    }

    public Variant(IDispatch value) {
        this.value = value;
    }

    public BStr getBstrVal() {
        return (BStr) value;
    }

    public Int32 getLVal() {
        return (Int32) value;
    }

    public IDispatch getPdispVal() {
        return (IDispatch) value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
