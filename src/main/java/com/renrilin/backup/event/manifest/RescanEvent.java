package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/** An event to indicate a recreation of the manifest has finished, regardless of success or failure. */
public class RescanEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = 4844915251193799174L;

	/**
	 * Defaults to false, so the one-argument constructor means success. Passing false to the
	 * second constructor also means success.
	 */
	private boolean error;

	/** A success event. */
	public RescanEvent(BackupEntity source) {
		super(source);
	}

	/** An error event. */
	public RescanEvent(BackupEntity source, boolean error) {
		super(source);
		this.error = error;
	}

	/** @return true if there was an error during the rescan, else false for a success. */
	public boolean isError() {
		return error;
	}

}
