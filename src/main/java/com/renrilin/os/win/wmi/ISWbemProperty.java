/*
 * Declares writing a WMI property's value, which the implementation sends to the Value property.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.Variant;

/**
 * SWbemProperty: a property of a WMI object.
 */
public interface ISWbemProperty extends IDispatch {

	void setValue(Variant value);
}
