// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.automation.impl;

import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.GUID;

/** An IDispatch interface pointer. */
public class IDispatchImpl extends IUnknownImpl implements IDispatch {

    public IDispatchImpl() {
    }

    public IDispatchImpl(GUID clsid, ClsCtx context) {
        // Always throws, through the superclass, instead of creating the COM object.
        super(clsid, context);
    }

    public IDispatchImpl(IUnknown that) {
        super(that);
    }
}
