/*
 * Creates the WMI locator COM object from its fixed class id; the private constructor leaves
 * create as the only way to get one.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.GUID;
import com.renrilin.os.win.wmi.impl.ISWbemLocatorImpl;

/**
 * The WMI locator COM class.
 */
public class SWbemLocator {

	public static final GUID CLASS_ID = GUID.string2GUID("{76A64158-CB41-11D1-8B02-00600806D9B6}");

	private SWbemLocator() {
	}

	public static ISWbemLocator create(ClsCtx context) {
		// Each call creates a new COM object in the given context.
		return new ISWbemLocatorImpl(CLASS_ID, context);
	}
}
