package com.renrilin.backup.event;

/**
 * Receives the backup events (IBackupEvent) through its handleEvent methods.
 */
public interface IBackupListener {
}
