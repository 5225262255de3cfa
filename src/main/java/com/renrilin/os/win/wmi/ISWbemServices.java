/*
 * Declares the two calls on a WMI namespace connection: fetching one object by path and running a
 * query. Both take flags and an optional named-value set, which are passed on unchanged.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;

/**
 * SWbemServices: a connection to a WMI namespace.
 */
public interface ISWbemServices extends IDispatch {

	/** The object at the given path, e.g. "Win32_ShadowCopy" or "Win32_ShadowCopy.ID='{...}'". */
	ISWbemObject get(BStr objectPath, Int32 flags, ISWbemNamedValue valueSet);

	ISWbemObjectSet execQuery(BStr query, BStr queryLanguage, Int32 flags, ISWbemNamedValue valueSet);
}
