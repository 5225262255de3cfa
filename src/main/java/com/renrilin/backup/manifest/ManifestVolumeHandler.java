/*
 * Reacts to volume changes by asking each backup source whose manifest lies on an added or removed
 * volume to recheck its manifest initialization. Only sources marked as used for backup are
 * considered, and the initial volume list is only logged.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupSource;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.os.Volume;
import com.renrilin.os.VolumeWatcher;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

public class ManifestVolumeHandler implements VolumeWatcher.IVolumeHandler {

    private static final Logger log = Logger.getLogger(ManifestVolumeHandler.class.getName());

    private final TargetBackupManager backup;

    public ManifestVolumeHandler(TargetBackupManager backup) {
        this.backup = backup;
    }

    private void checkManifests(File volume) {
        Path rootPath = new Path(FileUtility.getSafePath(volume), true);
        List<BackupSource> sources = backup.getBackupSources();
        for (BackupSource source : sources) {
            if (source.isUsingForBackup()) {
                Path manifestPath = new Path(source.getManifestMgr().getManifestPath(), true);
                // A source is rechecked when the volume's root path contains its manifest path,
                // whether the volume has just appeared or has just gone away.
                if (rootPath.contains(manifestPath)) {
                    source.checkManifestInitialization();
                }
            }
        }
    }

    public void initialVolumes(Collection<Volume> volumes) {
        log.info("Initial volumes=" + volumes);
    }

    public void changedVolumes(Collection<Volume> added, Collection<Volume> removed) {
        for (Volume volume : added) {
            log.fine("Checking sources for added volume=" + volume);
            checkManifests(volume.getRootDir());
        }
        // Removed volumes get exactly the same check as added ones.
        for (Volume volume : removed) {
            log.fine("Checking sources for removed volume=" + volume);
            checkManifests(volume.getRootDir());
        }
    }
}
