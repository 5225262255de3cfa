// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.automation;

import com.jniwrapper.win32.com.IUnknown;

/** A COM automation (late-bound) interface pointer. */
public interface IDispatch extends IUnknown {
}
