/*
 * Declares the WMI object calls that reach methods and properties, create instances, run methods
 * and delete the object. Running a method chains these calls: getMethods_, item, getInParameters,
 * spawnInstance_ on that class, setting its properties, then execMethod_ with the filled instance.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;

/**
 * SWbemObject: a WMI class or instance.
 */
public interface ISWbemObject extends IDispatch {

	ISWbemMethodSet getMethods_();

	ISWbemPropertySet getProperties_();

	/** A new instance of this class. */
	ISWbemObject spawnInstance_(Int32 flags);

	/** Runs a method of this object; gives its out-parameters. */
	ISWbemObject execMethod_(BStr methodName, ISWbemObject inParameters, Int32 flags, ISWbemNamedValue valueSet);

	void delete_(Int32 flags, ISWbemNamedValue valueSet);
}
