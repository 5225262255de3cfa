package com.renrilin.backup;

/**
 * Reasons passed when waking backup work. The constants carry no data, so only the name and
 * declaration order tell them apart.
 */
public enum WakeupCode
{

    /**
     * BackupManager was set up
     */
    SetUp,

    /**
     * License was set
     */
    SetLicense,

    /**
     * BackupManager was started
     */
    StartBackupManager,

    /**
     * BackupManager was stopped
     */
    StopBackupManager,

    /**
     * Backup was enabled
     */
    EnableBackup,

    /**
     * Backup was disabled
     */
    DisableBackup,

    /**
     * Backup was disconnected
     */
    Disconnect,

    /**
     * Validation completed
     */
    ValidationDone,

    /**
     * Backup is ready
     */
    BackupReady,

    /**
     * Backup is not ready
     */
    BackupNotReady,

    /**
     * Backup is using this source
     */
    UsingForBackup,

    /**
     * Backup is not using this source
     */
    NotUsingForBackup,

    /**
     * Backup was stopped
     */
    BackupStopped,

    /**
     * Backup was completed
     */
    BackupCompleted,

    /**
     * Restore was stopped
     */
    RestoreStopped,

    /**
     * Archive maintenance is running
     */
    ArchiveMaintenance,

    /**
     * Cache maintenance is running
     */
    CacheMaintenance,

    /**
     * Out of space
     */
    OutOfSpace,

    /**
     * Validate targets
     */
    ValidateTargets,

    ScanStarted,

    ScanStopped,

    FileCheckDone,

    PauseBackup,

    ValidationNeededMaintenance,

    ServiceCommand,

    QueueRestore,

    ModelChanged,

    SelectorStopped,
}
