/*
 * Declares lookup of one method of a WMI class by name, with flags passed on to the Item call.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;

/**
 * SWbemMethodSet: the methods of a WMI class.
 */
public interface ISWbemMethodSet extends IDispatch {

	ISWbemMethod item(BStr name, Int32 flags);
}
