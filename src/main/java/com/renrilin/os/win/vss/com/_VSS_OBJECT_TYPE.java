/*
 * Wraps one 32-bit VSS_OBJECT_TYPE value, which IVssCoordinatorImpl.deleteSnapshots passes by
 * value to the native call.
 */
package com.renrilin.os.win.vss.com;

import com.jniwrapper.Int32;

/**
 * VSS_OBJECT_TYPE: 1 none, 2 snapshot set, 3 snapshot, 4 provider, 5 count.
 */
public class _VSS_OBJECT_TYPE extends Int32 {

	public _VSS_OBJECT_TYPE(int value) {
		super(value);
	}
}
