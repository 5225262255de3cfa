/*
 * Unchecked exception, with a message and an optional cause, raised when a block manifest or block
 * archive reaches a state that must never occur.
 */
package com.renrilin.backup.manifest;

/**
 * A block manifest or block archive is in a state it must never reach.
 */
public class BlockManifestRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 2427545138007287003L;

	public BlockManifestRuntimeException(String message) {
		super(message);
	}

	public BlockManifestRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
