/*
 * Declares lookup of one property of a WMI object by name, so that its value can then be set.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;

/**
 * SWbemPropertySet: the properties of a WMI object.
 */
public interface ISWbemPropertySet extends IDispatch {

	ISWbemProperty item(BStr name, Int32 flags);
}
