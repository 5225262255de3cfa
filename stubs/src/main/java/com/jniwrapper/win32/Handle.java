// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32;

import com.jniwrapper.Pointer;

/** A Win32 HANDLE. */
public class Handle extends Pointer.Void {
}
