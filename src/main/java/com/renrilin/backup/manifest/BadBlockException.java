/*
 * IOException subtype for a block whose data does not read back as written; it also exposes a
 * shared static logger.
 */
package com.renrilin.backup.manifest;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * A block in the block data file cannot be read back as written.
 */
public class BadBlockException extends IOException {

	private static final long serialVersionUID = -5305433318066858443L;

	/**
	 * Logger the block archives use to report bad blocks.
	 */
	public static final Logger log = Logger.getLogger(BadBlockException.class.getName());

	public BadBlockException(String message) {
		super(message);
	}
}
