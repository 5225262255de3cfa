/*
 * Logs a file removed with all its versions; only the header fileId names it, and its custom bytes
 * stay zero because it writes none.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * A file and all its versions were removed from the manifest.
 */
public class FileRemoved extends Transaction {

	private static final long serialVersionUID = 236626057L;

	public static final byte TX_TYPE = 10;

	public FileRemoved(long timestamp, FileId fileId) {
		super(TX_TYPE, timestamp, fileId);
	}

	public FileRemoved(ByteBuffer buf) {
		super(buf);
	}

}
