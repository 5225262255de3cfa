/*
 * Holds the settings used to build a manifest manager: the manager class, the manifest directory
 * path, the source and target id pair, the backup-target and soft-delete flags, and a block
 * archive data file size. Everything is fixed at construction except two values: the manifest
 * path, which updatePaths changes, and the usingForBackup flag, which starts false.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupId;

public class ManifestConfiguration {

    private final Class<? extends ManifestManager> manifestManagerClass;
    private String manifestPath;
    private final BackupId backupId;
    private final boolean isBackupTarget;
    private final boolean softDelete;
    /**
     * The constructor does not set this field, so it stays false until setUsingForBackup is
     * called.
     */
    private boolean usingForBackup;
    private final long blockArchiveDataFileSize;

    public ManifestConfiguration(Class<? extends ManifestManager> manifestManagerClass, String manifestPath, long sourceId,
        long targetId, boolean isBackupTarget, boolean softDelete, long blockArchiveDataFileSize)
    {
        this.manifestManagerClass = manifestManagerClass;
        this.manifestPath = manifestPath;
        // The two ids are kept only inside a BackupId, so getSourceId and getTargetId read them
        // back through it rather than from fields of their own.
        this.backupId = new BackupId(sourceId, targetId);
        this.isBackupTarget = isBackupTarget;
        this.softDelete = softDelete;
        this.blockArchiveDataFileSize = blockArchiveDataFileSize;
    }

    public Class<? extends ManifestManager> getManifestManagerClass() {
        return manifestManagerClass;
    }

    public String getManifestPath() {
        return manifestPath;
    }

    public BackupId getBackupId() {
        return backupId;
    }

    public long getSourceId() {
        return backupId.getSourceGuid();
    }

    public long getTargetId() {
        return backupId.getTargetGuid();
    }

    public boolean isBackupTarget() {
        return isBackupTarget;
    }

    public boolean isSoftDelete() {
        return softDelete;
    }

    /**
     * Only the manifest path can move after construction, and later calls to getManifestPath
     * return the new value.
     */
    public void updatePaths(String manifestPath) {
        this.manifestPath = manifestPath;
    }

    public boolean isUsingForBackup() {
        return usingForBackup;
    }

    public void setUsingForBackup(boolean usingForBackup) {
        this.usingForBackup = usingForBackup;
    }

    public long getBlockArchiveDataFileSize() {
        return blockArchiveDataFileSize;
    }

    @Override
    public String toString() {
        // Lists every field, starting with the BackupId's own text form.
        StringBuilder b = new StringBuilder();
        b.append("ManifestConfiguration[");
        b.append(backupId);
        b.append(", manifestManagerClass = ").append(manifestManagerClass);
        b.append(", manifestPath = ").append(manifestPath);
        b.append(", isBackupTarget = ").append(isBackupTarget);
        b.append(", softDelete = ").append(softDelete);
        b.append(", usingForBackup = ").append(usingForBackup);
        b.append(", blockArchiveDataFileSize = ").append(blockArchiveDataFileSize);
        b.append("]");
        return b.toString();
    }

}
