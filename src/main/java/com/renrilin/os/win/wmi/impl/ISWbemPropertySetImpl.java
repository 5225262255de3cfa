/*
 * Finds one property of a WMI object through the late-bound Item call and wraps it as an
 * ISWbemPropertyImpl, so that its value can be set.
 */
package com.renrilin.os.win.wmi.impl;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.IUnknown;
import com.renrilin.os.win.wmi.ISWbemProperty;
import com.renrilin.os.win.wmi.ISWbemPropertySet;

public class ISWbemPropertySetImpl extends WbemDispatch implements ISWbemPropertySet {

	public ISWbemPropertySetImpl(IUnknown that) {
		super(that);
	}

	public ISWbemProperty item(BStr name, Int32 flags) {
		// flags goes to Item unchanged; a result with no object gives null.
		IDispatch o = object(call("Item", v(name), v(flags)));
		return o != null ? new ISWbemPropertyImpl(o) : null;
	}
}
