/*
 * Declares access to one WMI method's name and to its in-parameters class, from which a caller
 * spawns an instance to fill before ExecMethod_.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;

/**
 * SWbemMethod: a method of a WMI class.
 */
public interface ISWbemMethod extends IDispatch {

	BStr getName();

	/** The in-parameters of the method, as a class to spawn an instance of. */
	ISWbemObject getInParameters();
}
