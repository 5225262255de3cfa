/*
 * Pairs a backup file with its history so both travel as one byte array. toBytes writes exactly
 * what the ByteBuffer constructor reads, in the same order, and a null history comes back as null
 * after a round trip.
 */
package com.renrilin.backup.manifest;

import com.renrilin.exception.DebugRuntimeException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A backup file with its (possibly missing) file history, as sent in one piece while a manifest
 * is replaced. Layout: backup file bytes, then the length of the compressed history (4 bytes, -1
 * when there is none) and the compressed history bytes.
 */
public class BackupFileHistory {

	private final SecureBackupFile backupFile;
	private final FileHistory fileHistory;

	public BackupFileHistory(SecureBackupFile backupFile, FileHistory fileHistory) {
		this.backupFile = backupFile;
		this.fileHistory = fileHistory;
	}

	/**
	 * Reads from the buffer's current position and leaves it just past the history, so entries
	 * written back to back can be read in sequence.
	 */
	public BackupFileHistory(ByteBuffer buf) {
		this.backupFile = new SecureBackupFile(buf);
		int len = buf.getInt();
		// A negative length means no history was written; any other value builds a FileHistory
		// from that many following bytes.
		if (len >= 0) {
			byte[] fhBytes = new byte[len];
			buf.get(fhBytes);
			try {
				this.fileHistory = new FileHistory(fhBytes);
			}
			catch (Exception e) {
				// A history that cannot be parsed becomes an unchecked exception, so this
				// constructor never yields a half-built object.
				throw new DebugRuntimeException("Unreadable file history for " + backupFile + ", " + e, e);
			}
		}
		else {
			this.fileHistory = null;
		}
	}

	public SecureBackupFile getBackupFile() {
		return backupFile;
	}

	/**
	 * @return the history, or null when none was sent (the entry is removed)
	 */
	public FileHistory getFileHistory() {
		return fileHistory;
	}

	public byte[] toBytes() throws IOException {
		byte[] fhBytes = null;
		if (fileHistory != null) {
			// The history is serialized first so that its length is known before the output buffer
			// is sized.
			ByteBuffer fh = fileHistory.toBytes();
			fhBytes = new byte[fh.remaining()];
			fh.get(fhBytes);
		}
		// The size is exact: file bytes plus the 4-byte length plus the history bytes. For
		// example, a 100-byte file with a 40-byte history gives 144.
		ByteBuffer buf = ByteBuffer.allocate(backupFile.toBytesLength() + 4 + (fhBytes != null ? fhBytes.length : 0));
		backupFile.toBytes(buf);
		if (fhBytes != null) {
			buf.putInt(fhBytes.length);
			buf.put(fhBytes);
		}
		else {
			buf.putInt(-1);
		}
		// array() returns the whole backing array, which the exact size above fills completely.
		return buf.array();
	}

	@Override
	public String toString() {
		return "BackupFileHistory[backupFile=" + backupFile + ", fileHistory=" + fileHistory + "]";
	}
}
