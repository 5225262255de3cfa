/*
 * Event marking the end of a scan, using a fixed string as source and carrying whether the scan
 * completed plus a ScanStats.
 */
package com.renrilin.backup.event.scan;

import com.renrilin.backup.event.ABackupEvent;
import com.renrilin.backup.path.ScanStats;

public class ScanStoppedEvent extends ABackupEvent {
	static final long serialVersionUID = -6394253244161896359L;

	private final boolean completed;
	private final ScanStats scanStats;

	public ScanStoppedEvent(boolean completed, ScanStats scanStats) {
		super("ScanStoppedEvent");
		this.completed = completed;
		this.scanStats = scanStats;
	}

	public boolean isCompleted() {
		return completed;
	}

	public ScanStats getScanStats() {
		return scanStats;
	}

}
