package com.renrilin.backup.event;

import com.renrilin.event.IEvent;

/**
 * Marker for every event the backup manager publishes to its backup listeners.
 */
public interface IBackupEvent extends IEvent {
}
