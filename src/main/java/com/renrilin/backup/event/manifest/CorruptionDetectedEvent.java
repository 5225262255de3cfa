/*
 * Event reporting that archive maintenance found corruption, with the detection time and how many
 * files and bad blocks were removed.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Archive maintenance found corruption and removed the damaged files and blocks.
 */
public class CorruptionDetectedEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = 1912630480357245311L;

	private final long timestamp;
	private final int numFilesRemoved;
	/**
	 * Held as a long, unlike the int file count, so block counts above Integer.MAX_VALUE still
	 * fit.
	 */
	private final long numBadBlocks;

	public CorruptionDetectedEvent(BackupEntity backupEntity, long timestamp, int numFilesRemoved, long numBadBlocks) {
		super(backupEntity);
		this.timestamp = timestamp;
		this.numFilesRemoved = numFilesRemoved;
		this.numBadBlocks = numBadBlocks;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getNumFilesRemoved() {
		return numFilesRemoved;
	}

	public long getNumBadBlocks() {
		return numBadBlocks;
	}

	@Override
	public String toString() {
		return "CorruptionDetectedEvent[timestamp = " + timestamp + ", numFilesRemoved = " + numFilesRemoved
				+ ", numBadBlocks = " + numBadBlocks + "]";
	}
}
