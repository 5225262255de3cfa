/*
 * Event raised for a BackupEntity when a private key checksum check fails, carrying the path of
 * the manifest involved as a string.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class PrivateKeyChecksumFailedEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = 7050965180696936895L;

	private final String manifestPath;

	public PrivateKeyChecksumFailedEvent(BackupEntity source, String manifestPath) {
		super(source);
		this.manifestPath = manifestPath;
	}

	public String getManifestPath() {
		return manifestPath;
	}
}
