/*
 * Turns any failure into a one-line message by walking the cause chain to the first COM failure;
 * its HRESULT prints as unsigned hex, e.g. -2147024891 gives 0x80070005.
 */
package com.renrilin.os.win.com;

import com.jniwrapper.win32.com.ComException;

/**
 * Helpers for COM failures.
 */
public class ComUtil {

	private ComUtil() {
	}

	/**
	 * The message of the failure; for a COM failure with its HRESULT in hex, e.g. "Access denied
	 * (HRESULT=0x80070005)". A failure whose cause is a COM failure reports that cause.
	 */
	public static String getComExceptionErrorMessage(Throwable e) {
		if (e == null) {
			return "";
		}
		Throwable t = e;
		// Stops at a COM failure, at the end of the chain, or at a cause that is itself; without a
		// COM failure the outer failure's toString is used.
		while (!(t instanceof ComException) && t.getCause() != null && t.getCause() != t) {
			t = t.getCause();
		}
		if (t instanceof ComException) {
			ComException ce = (ComException) t;
			return ce.getMessage() + " (HRESULT=0x" + Integer.toHexString(ce.getHResult()).toUpperCase() + ")";
		}
		return e.toString();
	}
}
