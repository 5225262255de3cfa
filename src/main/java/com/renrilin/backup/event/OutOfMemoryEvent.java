/*
 * Event reporting an OutOfMemoryError to backup listeners. Unlike the entity events, its source
 * can be any object, and it keeps both the error and a message.
 */
package com.renrilin.backup.event;

/**
 * A backup component ran out of memory; the source is the component that caught the error.
 */
public class OutOfMemoryEvent extends ABackupEvent {
	private static final long serialVersionUID = 7002813396497330528L;

	private final OutOfMemoryError error;
	private final String message;

	public OutOfMemoryEvent(Object source, OutOfMemoryError error, String message) {
		super(source);
		this.error = error;
		this.message = message;
	}

	public OutOfMemoryError getError() {
		return error;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "OutOfMemoryEvent[message = " + message + ", error = " + error + "]";
	}
}
