package com.renrilin.nio.net;

import java.io.IOException;

/**
 * The exception that gets thrown when the connection is no longer available.
 * 
 */
public class DisconnectedException extends IOException {

	private static final long serialVersionUID = 7395567600767155990L;

	/**
	 * Constructor
	 */
	public DisconnectedException() {
		super();
	}

	/**
	 * Constructor
	 * @param message
	 */
	public DisconnectedException(String message) {
		// Connection.write() uses this form, with a message naming the connection or the closed
		// send queue.
		super(message);
	}
}
