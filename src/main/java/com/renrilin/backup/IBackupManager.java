/*
 * Contract the backup schedule drives: starting and stopping the manager, and switching backup on
 * or off with a reason.
 */
package com.renrilin.backup;

/**
 * What the backup schedule needs from the backup manager: starting, stopping and enabling backup.
 */
public interface IBackupManager {

    void start();

    void stop();

    /**
     * @param notReadyCode why backup is disabled; ignored when enabling
     */
    void enableBackup(boolean enable, BackupNotReadyCode notReadyCode);
}
