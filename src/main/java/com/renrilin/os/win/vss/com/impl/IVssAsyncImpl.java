/*
 * Wraps an IVssAsync COM pointer that starts empty and is filled by the call that starts an
 * operation, such as doSnapshotSet; invokeWait then blocks on that operation.
 */
package com.renrilin.os.win.vss.com.impl;

import com.jniwrapper.UInt32;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.renrilin.os.win.vss.com.IVssAsync;

/**
 * An IVssAsync pointer. Made empty, it is filled by the call that starts the operation.
 */
public class IVssAsyncImpl extends IUnknownImpl implements IVssAsync {

	private static final int VTABLE_WAIT = 4; // after QueryInterface, AddRef, Release, Cancel
	private static final long INFINITE = 0xFFFFFFFFL;

	public IVssAsyncImpl() {
	}

	public void invokeWait() {
		// Slot VTABLE_WAIT is called with INFINITE as its timeout, so the wait does not end on a
		// timer.
		invokeStandardVirtualMethod(VTABLE_WAIT, new UInt32(INFINITE));
	}
}
