/*
 * Reads a WMI method's Name and InParameters properties by name, wrapping the in-parameters object
 * as an ISWbemObjectImpl or returning null when none is held.
 */
package com.renrilin.os.win.wmi.impl;

import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.IUnknown;
import com.renrilin.os.win.wmi.ISWbemMethod;
import com.renrilin.os.win.wmi.ISWbemObject;

public class ISWbemMethodImpl extends WbemDispatch implements ISWbemMethod {

	public ISWbemMethodImpl(IUnknown that) {
		super(that);
	}

	public BStr getName() {
		// Name is read as a BSTR, taken straight from the returned Variant.
		return property("Name").getBstrVal();
	}

	public ISWbemObject getInParameters() {
		IDispatch o = object(property("InParameters"));
		return o != null ? new ISWbemObjectImpl(o) : null;
	}
}
