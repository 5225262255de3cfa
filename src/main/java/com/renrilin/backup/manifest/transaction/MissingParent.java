/*
 * Logs that a parent folder entry was added for the file in the header fileId; it has no custom
 * fields, so its custom bytes are zero.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * A parent folder entry that a child needed was added to the manifest.
 */
public class MissingParent extends Transaction {

	private static final long serialVersionUID = 2426028088L;

	public static final byte TX_TYPE = 6;

	public MissingParent(long timestamp, FileId fileId) {
		super(TX_TYPE, timestamp, fileId);
	}

	public MissingParent(ByteBuffer buf) {
		super(buf);
	}

}
