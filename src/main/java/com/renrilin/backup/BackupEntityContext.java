/*
 * Bundles the manager, manifest path and source and target identities a backup entity is built
 * from into one holder with final fields. BackupManager fills it when it creates a destination,
 * with this computer as source and a manifest path under the cache folder, which is null when no
 * cache path is set.
 */
package com.renrilin.backup;

import com.renrilin.backup.identity.IBackupIdentity;

/**
 * Everything a backup entity is built from: its manager, the path of its archive and the two
 * computers of the backup.
 */
public class BackupEntityContext {

    private final TargetBackupManager backupManager;
    private final String manifestPath;
    private final IBackupIdentity source;
    private final IBackupIdentity target;

    public BackupEntityContext(TargetBackupManager backupManager, String manifestPath, IBackupIdentity source,
            IBackupIdentity target) {
        this.backupManager = backupManager;
        this.manifestPath = manifestPath;
        this.source = source;
        this.target = target;
    }

    public TargetBackupManager getBackupManager() {
        return backupManager;
    }

    public String getManifestPath() {
        return manifestPath;
    }

    public IBackupIdentity getSource() {
        return source;
    }

    public IBackupIdentity getTarget() {
        return target;
    }
}
