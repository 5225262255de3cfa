/*
 * Gives every WMI wrapper the same late-bound access. call invokes a method by name, property and
 * setProperty read and write a property by name, v wraps arguments in Variants, and object pulls
 * an automation object out of a result. Each Impl class wraps what object returns in its own Impl
 * type, or returns null.
 */
package com.renrilin.os.win.wmi.impl;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.Automation;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.GUID;

/**
 * Base of the WMI scripting objects: their members are called late-bound, by name.
 */
abstract class WbemDispatch extends IDispatchImpl {

	/**
	 * Wraps no COM object; ISWbemNamedValueImpl relies on this.
	 */
	WbemDispatch() {
	}

	/**
	 * Creates a new COM object of the given class in the given context.
	 */
	WbemDispatch(GUID classId, ClsCtx context) {
		super(classId, context);
	}

	/**
	 * Wraps an object that was already obtained, such as one taken from a call's result.
	 */
	WbemDispatch(IUnknown that) {
		super(that);
	}

	Variant call(String method, Variant... arguments) {
		// A fresh Automation helper is made on each call, so no state is kept between calls.
		return new Automation(this).invoke(method, arguments);
	}

	Variant property(String name) {
		return new Automation(this).getProperty(name);
	}

	void setProperty(String name, Variant value) {
		new Automation(this).setProperty(name, value);
	}

	static Variant v(BStr value) {
		return new Variant(value);
	}

	static Variant v(Int32 value) {
		return new Variant(value);
	}

	static Variant v(IDispatch value) {
		return new Variant(value);
	}

	/** The automation object a result holds, or null when it holds none. */
	static IDispatch object(Variant result) {
		// A null result and a Variant whose object pointer is empty both give null, so callers
		// test only for null.
		IDispatch d = result != null ? result.getPdispVal() : null;
		return (d == null || d.isNull()) ? null : d;
	}
}
