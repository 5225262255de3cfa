/*
 * Declares the size of a WMI query result, which ISWbemObjectSetImpl reads from the set's Count
 * property.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;

/**
 * SWbemObjectSet: the result of a WMI query.
 */
public interface ISWbemObjectSet extends IDispatch {

	Int32 getCount();
}
