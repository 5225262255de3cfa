/*
 * Gives the size of a WMI query result by reading the set's Count property as a 32-bit integer.
 */
package com.renrilin.os.win.wmi.impl;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.com.IUnknown;
import com.renrilin.os.win.wmi.ISWbemObjectSet;

public class ISWbemObjectSetImpl extends WbemDispatch implements ISWbemObjectSet {

	public ISWbemObjectSetImpl(IUnknown that) {
		super(that);
	}

	public Int32 getCount() {
		// getLVal reads the Variant's 32-bit integer member.
		return property("Count").getLVal();
	}
}
