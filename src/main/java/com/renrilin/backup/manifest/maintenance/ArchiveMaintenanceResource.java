/*
 * Adapts one BackupEntity to the maintenance job's resource interface, routing each call by
 * whether the entity is a backup target or a source. Targets use cache stats, retry handling,
 * validation wakeups and unlimited free space. Sources use archive stats, their own free-space
 * estimate and the MANIFEST_MAINTENANCE ready and not-ready signals.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.event.manifest.CorruptionDetectedEvent;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.crypto.CryptoException;

public class ArchiveMaintenanceResource implements ArchiveMaintenanceJob.IArchiveMaintenceResource {
    private final BackupEntity backupEntity;

    public ArchiveMaintenanceResource(BackupEntity backupEntity) {
        this.backupEntity = backupEntity;
    }

    public void corruptionDetected(long timestamp, int numFilesRemoved, long numBadBlocks) {
        backupEntity.sendEvent(new CorruptionDetectedEvent(backupEntity, timestamp,
            numFilesRemoved, numBadBlocks));
    }

    public ManifestManager getManifestManager() {
        return backupEntity.getManifestMgr();
    }

    public boolean isBackupTarget() {
        return backupEntity.isBackupTarget();
    }

    /**
     * Targets keep maintenance stats for their cache apart from archive stats, so the same call
     * reads a different field for each entity type.
     */
    public ArchiveMaintenanceStats getArchiveMaintenanceStats() {
        if (backupEntity.isBackupTarget()) {
            return ((BackupTarget) backupEntity).getCacheMaintenanceStats();
        } else {
            return backupEntity.getArchiveMaintenanceStats();
        }
    }

    public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats) {
        if (backupEntity.isBackupTarget()) {
            // The passed stats object is marked as cache stats in place before a target stores it.
            stats.setCache(true);
            ((BackupTarget) backupEntity).setCacheMaintenanceStats(stats);
        } else {
            backupEntity.setArchiveMaintenanceStats(stats);
        }
    }

    public void validationNeeded() {
        TargetBackupManager mgr = backupEntity.getBackupManager();
        // Validation is flagged and the selector woken only when the entity is a target whose
        // manager is a BackupManager; otherwise nothing happens.
        if (backupEntity.isBackupTarget() && mgr instanceof BackupManager) {
            ((BackupTarget) backupEntity).setValidationNeeded(true);
            ((BackupManager) mgr).wakeupSelector(WakeupCode.ValidationNeededMaintenance);
        }
    }

    public long getEstimatedFreeSpace() {
        if (backupEntity.isBackupTarget()) {
            // targets report unlimited free space
            return Long.MAX_VALUE;
        }
        // Only sources reach this cast, since targets returned Long.MAX_VALUE above.
        return ((BackupSource) backupEntity).getEstimatedFreeSpace();
    }

    public boolean setOutOfSpace(OutOfSpaceStats stats) {
        return backupEntity.setOutOfSpace(stats);
    }

    public void addForRetry(SecureBackupFile secureBackupFile) throws CryptoException {
        // Only targets queue files for retry; for a source this does nothing.
        if (backupEntity.isBackupTarget()) {
            ((BackupTarget) backupEntity).addForRetry(secureBackupFile);
        }
    }

    public void backupReady() {
        // Ready and not-ready signals apply only to sources and always carry the
        // MANIFEST_MAINTENANCE code, the same code the queue releases when a user request is
        // cancelled.
        if (!backupEntity.isBackupTarget()) {
            BackupSource source = (BackupSource) backupEntity;
            source.backupReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
        }
    }

    public void backupNotReady() {
        if (!backupEntity.isBackupTarget()) {
            BackupSource source = (BackupSource) backupEntity;
            source.backupNotReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
        }
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("ArchiveMaintenanceResource[");
        buffer.append(backupEntity);
        buffer.append("]");
        return buffer.toString();
    }

}
