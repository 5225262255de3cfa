/*
 * Sets a WMI property's value by writing the given Variant to the late-bound Value property.
 */
package com.renrilin.os.win.wmi.impl;

import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.IUnknown;
import com.renrilin.os.win.wmi.ISWbemProperty;

public class ISWbemPropertyImpl extends WbemDispatch implements ISWbemProperty {

	public ISWbemPropertyImpl(IUnknown that) {
		super(that);
	}

	public void setValue(Variant value) {
		setProperty("Value", value);
	}
}
