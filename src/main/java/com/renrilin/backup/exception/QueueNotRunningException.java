/*
 * A ControlException subtype carrying only a message, for signalling a queue that is not running.
 */
package com.renrilin.backup.exception;

import com.renrilin.io.ControlException;

public class QueueNotRunningException extends ControlException {
	private static final long serialVersionUID = 4684963727736645221L;

	public QueueNotRunningException(String message) {
		super(message);
	}

}
