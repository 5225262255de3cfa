/*
 * Root of the backup event hierarchy, joining the generic Event base with the backup event marker.
 */
package com.renrilin.backup.event;

import com.renrilin.event.Event;

/**
 * Base of the backup events that are not tied to one backup entity.
 */
public abstract class ABackupEvent extends Event implements IBackupEvent {
	private static final long serialVersionUID = -2297045104788437641L;

	public ABackupEvent(Object source) {
		super(source);
	}

}
