/*
 * Implements the WMI object calls as late-bound property reads and method calls by name. Each one
 * wraps a returned automation object in the matching Impl class, or returns null when there is
 * none. The in-parameters instance from getMethods_ and spawnInstance_ goes back into execMethod_
 * on the target object.
 */
package com.renrilin.os.win.wmi.impl;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.IUnknown;
import com.renrilin.os.win.wmi.ISWbemMethodSet;
import com.renrilin.os.win.wmi.ISWbemNamedValue;
import com.renrilin.os.win.wmi.ISWbemObject;
import com.renrilin.os.win.wmi.ISWbemPropertySet;

public class ISWbemObjectImpl extends WbemDispatch implements ISWbemObject {

	public ISWbemObjectImpl(IUnknown that) {
		super(that);
	}

	public ISWbemMethodSet getMethods_() {
		// Methods_ and Properties_ are properties rather than methods, so they are read with
		// property instead of call.
		IDispatch o = object(property("Methods_"));
		return o != null ? new ISWbemMethodSetImpl(o) : null;
	}

	public ISWbemPropertySet getProperties_() {
		IDispatch o = object(property("Properties_"));
		return o != null ? new ISWbemPropertySetImpl(o) : null;
	}

	public ISWbemObject spawnInstance_(Int32 flags) {
		IDispatch o = object(call("SpawnInstance_", v(flags)));
		return o != null ? new ISWbemObjectImpl(o) : null;
	}

	public ISWbemObject execMethod_(BStr methodName, ISWbemObject inParameters, Int32 flags, ISWbemNamedValue valueSet) {
		// The in-parameters instance is passed as an IDispatch Variant; the returned object holds
		// the method's out-parameters.
		IDispatch o = object(call("ExecMethod_", v(methodName), v(inParameters), v(flags), v(valueSet)));
		return o != null ? new ISWbemObjectImpl(o) : null;
	}

	public void delete_(Int32 flags, ISWbemNamedValue valueSet) {
		// The Variant returned by Delete_ is ignored.
		call("Delete_", v(flags), v(valueSet));
	}
}
