// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.com.impl;

import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.GUID;

/**
 * A COM interface pointer held as its address. Made empty, it serves as an out-parameter that a
 * COM call fills in.
 */
public class IUnknownImpl extends Pointer.Void implements IUnknown {

    /** An empty (null) interface pointer. */
    public IUnknownImpl() {
    }

    /** Creates the COM object of the given class (CoCreateInstance). */
    public IUnknownImpl(GUID clsid, ClsCtx context) {
        throw new UnsupportedOperationException("native call not available on this machine");
    }

    /** Another interface on the same COM object (QueryInterface). */
    public IUnknownImpl(IUnknown that) {
        // Only copies the address, with no QueryInterface, and stays null unless that is a
        // Pointer.Void; JNIWrapper queries the object.
        if (that instanceof Pointer.Void) {
            setValue(((Pointer.Void) that).getValue());
        }
    }

    /** Calls the method at the given place of the interface's virtual table. */
    protected void invokeStandardVirtualMethod(int vtableIndex, Parameter... parameters) {
        throw new UnsupportedOperationException("native call not available on this machine");
    }
}
