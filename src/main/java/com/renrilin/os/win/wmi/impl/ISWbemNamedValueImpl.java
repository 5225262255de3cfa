/*
 * Made with the no-argument constructor, so it wraps no COM object; it fills the optional
 * named-value argument of WMI calls.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemNamedValue;

/**
 * An empty named-value set: the call gets no extra values.
 */
public class ISWbemNamedValueImpl extends WbemDispatch implements ISWbemNamedValue {

	public ISWbemNamedValueImpl() {
	}
}
