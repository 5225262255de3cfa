/*
 * Event with only a BackupEntity as source, signalling that validation of that entity's manifest
 * failed; it carries no other data.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class ManifestValidationFailedEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = -4719172219202458304L;

	public ManifestValidationFailedEvent(BackupEntity source) {
		super(source);
	}

}
