/*
 * Logs the removal of one version of the file in the header fileId; it has no custom fields, so
 * its custom bytes stay zero.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * One version of a file was removed.
 */
public class VersionRemoved extends Transaction {

	private static final long serialVersionUID = 274555503L;

	public static final byte TX_TYPE = 7;

	public VersionRemoved(long timestamp, FileId fileId) {
		super(TX_TYPE, timestamp, fileId);
	}

	public VersionRemoved(ByteBuffer buf) {
		super(buf);
	}

}
