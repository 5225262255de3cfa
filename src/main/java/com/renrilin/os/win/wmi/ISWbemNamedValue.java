package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * SWbemNamedValueSet: extra named values passed to a WMI call.
 */
public interface ISWbemNamedValue extends IDispatch {
}
