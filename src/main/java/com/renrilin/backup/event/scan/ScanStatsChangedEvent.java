/*
 * Event whose source is the ScanStats object itself; getScanStats casts it back, so a
 * non-ScanStats source throws ClassCastException.
 */
package com.renrilin.backup.event.scan;

import com.renrilin.backup.event.ABackupEvent;
import com.renrilin.backup.path.ScanStats;

public class ScanStatsChangedEvent extends ABackupEvent {
	private static final long serialVersionUID = 6340213687135575432L;

	public ScanStatsChangedEvent(Object source) {
		super(source);
	}

	public ScanStats getScanStats() {
		return (ScanStats) super.getSource();
	}

}
