package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Raised with match false as well as true, so listeners must read isMatch rather than assume the
 * key differs from the manifest's.
 */
public class PrivateKeyChangedEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = -6971966979207882290L;

	private final boolean match;
	private final String manifestPath;

	/**
	 * @param source
	 * @param match - true if the currentPrivateKey matches the one in the manifest, otherwise false
	 * @param manifestPath - the full path to the manifest file
	 */
	public PrivateKeyChangedEvent(BackupEntity source, boolean match, String manifestPath) {
		super(source);
		this.match = match;
		this.manifestPath = manifestPath;
	}

	/**
	 * @return true if the current private key matches what was found in the manifest, otherwise false
	 */
	public boolean isMatch() {
		return match;
	}

	public String getManifestPath() {
		return manifestPath;
	}

}
