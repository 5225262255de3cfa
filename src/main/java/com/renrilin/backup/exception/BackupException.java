/*
 * Checked exception for failed backup operations, with or without a wrapped cause.
 */
package com.renrilin.backup.exception;

/**
 * A backup operation failed.
 */
public class BackupException extends Exception {

	private static final long serialVersionUID = -1417062413093437186L;

	public BackupException(String message) {
		super(message);
	}

	public BackupException(String message, Throwable cause) {
		super(message, cause);
	}
}
