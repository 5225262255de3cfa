/*
 * Event reporting the start of a backup for a BackupEntity, carrying the file count and byte count
 * set at construction, both of which toString prints.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class BackupStartedEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = 7432418704642325279L;

	private final int numFilesTodo;
	/**
	 * Held as a long while the file count is an int, so byte totals beyond the int range fit.
	 */
	private final long numBytesTodo;

	public BackupStartedEvent(BackupEntity source, int numFilesTodo, long numBytesTodo) {
		super(source);
		this.numFilesTodo = numFilesTodo;
		this.numBytesTodo = numBytesTodo;
	}

	public int getNumFilesTodo() {
		return numFilesTodo;
	}

	public long getNumBytesTodo() {
		return numBytesTodo;
	}

	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder();
		buffer.append("BackupStartedEvent[");
		buffer.append("numFilesTodo = ").append(numFilesTodo);
		buffer.append(", numBytesTodo = ").append(numBytesTodo);
		buffer.append("]");
		return buffer.toString();
	}

}
