/*
 * Implements the namespace calls Get and ExecQuery by name, wrapping a returned object as an
 * ISWbemObjectImpl and a query result as an ISWbemObjectSetImpl. Each returns null when the call
 * yields no object.
 */
package com.renrilin.os.win.wmi.impl;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.IUnknown;
import com.renrilin.os.win.wmi.ISWbemNamedValue;
import com.renrilin.os.win.wmi.ISWbemObject;
import com.renrilin.os.win.wmi.ISWbemObjectSet;
import com.renrilin.os.win.wmi.ISWbemServices;

public class ISWbemServicesImpl extends WbemDispatch implements ISWbemServices {

	public ISWbemServicesImpl(IUnknown that) {
		super(that);
	}

	public ISWbemObject get(BStr objectPath, Int32 flags, ISWbemNamedValue valueSet) {
		// objectPath may name a class or a single instance; either one comes back as an
		// ISWbemObjectImpl.
		IDispatch o = object(call("Get", v(objectPath), v(flags), v(valueSet)));
		return o != null ? new ISWbemObjectImpl(o) : null;
	}

	public ISWbemObjectSet execQuery(BStr query, BStr queryLanguage, Int32 flags, ISWbemNamedValue valueSet) {
		// The query text and its language go as separate BSTR arguments.
		IDispatch o = object(call("ExecQuery", v(query), v(queryLanguage), v(flags), v(valueSet)));
		return o != null ? new ISWbemObjectSetImpl(o) : null;
	}
}
