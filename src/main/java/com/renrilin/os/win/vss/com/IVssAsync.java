package com.renrilin.os.win.vss.com;

import com.jniwrapper.win32.com.IUnknown;

/**
 * IVssAsync: an asynchronous VSS operation.
 */
public interface IVssAsync extends IUnknown {

	/** Blocks until the operation ends (IVssAsync::Wait with no time limit). */
	void invokeWait();
}
