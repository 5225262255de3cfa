/*
 * Event raised with a BackupEntity as source to report a finished backup, optionally carrying a
 * collection of files.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

import java.io.File;
import java.util.Collection;

public class BackupCompletedEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = -5857725641699744300L;

	/**
	 * Stays null under the one-argument constructor; otherwise it holds the caller's collection
	 * itself, not a copy.
	 */
	private Collection<File> retries;

	public BackupCompletedEvent(BackupEntity source) {
		super(source);
	}

	public BackupCompletedEvent(BackupEntity source, Collection<File> retries) {
		super(source);
		this.retries = retries;
	}

	public Collection<File> getRetries() {
		return retries;
	}

}
