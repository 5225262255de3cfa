/*
 * Factory for the VSS coordinator COM object: create instantiates the class with the fixed CLSID
 * in the given activation context and returns it as an IVssCoordinator.
 */
package com.renrilin.os.win.vss.com;

import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.GUID;
import com.renrilin.os.win.vss.com.impl.IVssCoordinatorImpl;

/**
 * The VSS coordinator COM class.
 */
public class VSSCoordinator {

	public static final GUID CLASS_ID = GUID.string2GUID("{E579AB5F-1CC4-44B4-BED9-DE0991FF0623}");

	private VSSCoordinator() {
	}

	public static IVssCoordinator create(ClsCtx context) {
		return new IVssCoordinatorImpl(CLASS_ID, context);
	}
}
