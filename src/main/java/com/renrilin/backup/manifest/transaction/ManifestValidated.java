/*
 * Logs that the manifest was validated, with no file and no custom fields, so its record is the
 * header followed by zero bytes.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Source and target agreed on the manifest; the log is cleared before this is committed.
 */
public class ManifestValidated extends Transaction {

	private static final long serialVersionUID = 3094482511227431761L;

	public static final byte TX_TYPE = 4;

	public ManifestValidated(long timestamp) {
		super(TX_TYPE, timestamp, FileId.NULL_ID);
	}

	public ManifestValidated(ByteBuffer buf) {
		super(buf);
	}

}
