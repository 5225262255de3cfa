/*
 * Holds the five collaborators a backup manager is constructed from: message provider, this
 * computer's identity, configuration, volume watcher and archive maintenance manager. They are
 * final fields read through getters, and BackupManager passes the whole context unchanged to its
 * parent's constructor.
 */
package com.renrilin.backup;

import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceManager;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.os.VolumeWatcher;

/**
 * Everything a backup manager is built from.
 */
public class BackupManagerContext {

    private final IMessageProvider provider;
    private final IBackupIdentity self;
    private final BackupConfig backupConfig;
    private final VolumeWatcher volumeWatcher;
    private final ArchiveMaintenanceManager maintenanceManager;

    /**
     * No argument is checked, so a null passed here is stored as is and only shows up when a
     * getter's caller uses it.
     */
    public BackupManagerContext(IMessageProvider provider, IBackupIdentity self, BackupConfig backupConfig,
            VolumeWatcher volumeWatcher, ArchiveMaintenanceManager maintenanceManager) {
        this.provider = provider;
        this.self = self;
        this.backupConfig = backupConfig;
        this.volumeWatcher = volumeWatcher;
        this.maintenanceManager = maintenanceManager;
    }

    public IMessageProvider getProvider() {
        return provider;
    }

    public IBackupIdentity getSelf() {
        return self;
    }

    public BackupConfig getBackupConfig() {
        return backupConfig;
    }

    public VolumeWatcher getVolumeWatcher() {
        return volumeWatcher;
    }

    public ArchiveMaintenanceManager getMaintenanceManager() {
        return maintenanceManager;
    }
}
