/*
 * Event reporting that a backup of a BackupEntity stopped, with a BackupStopCode giving the reason
 * and, optionally, a collection of files.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.event.ABackupEntityEvent;

import java.io.File;
import java.util.Collection;

public class BackupStoppedEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = -261934563775087926L;

	private final BackupStopCode stopReasonCode;

	/**
	 * Null when built with the two-argument constructor; otherwise the caller's collection
	 * reference, so later changes to it show through getRetries.
	 */
	private Collection<File> retries;

	public BackupStoppedEvent(BackupEntity source, BackupStopCode stopReasonCode) {
		super(source);
		this.stopReasonCode = stopReasonCode;
	}

	public BackupStoppedEvent(BackupEntity source, BackupStopCode stopReasonCode, Collection<File> retries) {
		super(source);
		this.stopReasonCode = stopReasonCode;
		this.retries = retries;
	}

	public BackupStopCode getStopReasonCode() {
		return stopReasonCode;
	}

	public Collection<File> getRetries() {
		return retries;
	}

}
