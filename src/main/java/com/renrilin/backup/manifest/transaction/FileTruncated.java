/*
 * Logs a file dropped because its data was cut off; the file is the header fileId, and its custom
 * bytes stay zero.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * A file was removed from the manifest because its data was cut off (truncated archive).
 */
public class FileTruncated extends Transaction {

	private static final long serialVersionUID = 1436521787L;

	public static final byte TX_TYPE = 1;

	public FileTruncated(long timestamp, FileId fileId) {
		super(TX_TYPE, timestamp, fileId);
	}

	public FileTruncated(ByteBuffer buf) {
		super(buf);
	}

}
