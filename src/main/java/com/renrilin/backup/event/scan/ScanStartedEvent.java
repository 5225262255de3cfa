/*
 * Event marking a scan start; it has no payload and uses a fixed string as source.
 */
package com.renrilin.backup.event.scan;

import com.renrilin.backup.event.ABackupEvent;

public class ScanStartedEvent extends ABackupEvent {
	static final long serialVersionUID = 36162952277584891L;

	public ScanStartedEvent() {
		super("ScanStartedEvent");
	}

}
