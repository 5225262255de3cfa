/*
 * Implements ISWbemLocator by calling ConnectServer by name through WbemDispatch and wrapping the
 * returned automation object as an ISWbemServicesImpl.
 */
package com.renrilin.os.win.wmi.impl;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.GUID;
import com.renrilin.os.win.wmi.ISWbemLocator;
import com.renrilin.os.win.wmi.ISWbemNamedValue;
import com.renrilin.os.win.wmi.ISWbemServices;

public class ISWbemLocatorImpl extends WbemDispatch implements ISWbemLocator {

	public ISWbemLocatorImpl(GUID classId, ClsCtx context) {
		super(classId, context);
	}

	public ISWbemServices connectServer(BStr server, BStr namespace, BStr user, BStr password, BStr locale,
			BStr authority, Int32 securityFlags, ISWbemNamedValue valueSet) {
		// The arguments go in the order ConnectServer declares them, each wrapped in a Variant;
		// object turns a result that holds no object into null.
		IDispatch services = object(call("ConnectServer", v(server), v(namespace), v(user), v(password), v(locale),
				v(authority), v(securityFlags), v(valueSet)));
		// An empty result yields null, so callers must check for it before use.
		return services != null ? new ISWbemServicesImpl(services) : null;
	}
}
