/*
 * Logs a saved file version for the file in the header fileId; it has no custom fields, so its
 * custom bytes stay zero.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * A new version of a file was saved.
 */
public class VersionAdded extends Transaction {

	private static final long serialVersionUID = 1887330109L;

	public static final byte TX_TYPE = 0;

	public VersionAdded(long timestamp, FileId fileId) {
		super(TX_TYPE, timestamp, fileId);
	}

	public VersionAdded(ByteBuffer buf) {
		super(buf);
	}

}
