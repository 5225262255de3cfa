package com.renrilin.soap.exceptions;

/**
 * A service request came with no valid session.
 */
public class ForbiddenException extends Exception {

	private static final long serialVersionUID = -3315826315046364071L;

	public ForbiddenException() {
		super("Forbidden: no valid session");
	}
}
