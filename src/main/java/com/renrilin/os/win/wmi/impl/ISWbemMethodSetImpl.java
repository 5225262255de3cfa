/*
 * Looks up one method by name through the late-bound Item call and wraps the object found as an
 * ISWbemMethodImpl.
 */
package com.renrilin.os.win.wmi.impl;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.IUnknown;
import com.renrilin.os.win.wmi.ISWbemMethod;
import com.renrilin.os.win.wmi.ISWbemMethodSet;

public class ISWbemMethodSetImpl extends WbemDispatch implements ISWbemMethodSet {

	public ISWbemMethodSetImpl(IUnknown that) {
		super(that);
	}

	public ISWbemMethod item(BStr name, Int32 flags) {
		// When Item gives no object, or an empty one, object returns null and so does this method.
		IDispatch o = object(call("Item", v(name), v(flags)));
		return o != null ? new ISWbemMethodImpl(o) : null;
	}
}
