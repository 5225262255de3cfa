// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.com;

/** A COM interface pointer. */
public interface IUnknown {

    /** True when no COM object stands behind the pointer. */
    boolean isNull();
}
