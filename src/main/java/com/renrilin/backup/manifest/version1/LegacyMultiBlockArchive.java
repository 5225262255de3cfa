/*
 * Adds to the folder archive the two version 1 files that may still sit in its manifest folder,
 * and moves their blocks into the folders. The old files count as present only when both exist.
 * Each method that reads them opens its own BlockArchiveVersion1 and closes it before returning.
 * migrateVersion1 reads each record, copies the live block data through addExistingBlockRecord,
 * updates CompactStats, and deletes both files once the loop ends.
 */
package com.renrilin.backup.manifest.version1;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.IArchiveFileNames;
import com.renrilin.backup.manifest.MultiBlockArchive;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob;
import com.renrilin.backup.save.BackupData;
import com.renrilin.io.DataFile;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * A multi-folder block archive that still has a version 1 archive (cpbmf and cpbdf directly in the
 * manifest folder) beside its cpbf folders. Maintenance migrates the version 1 blocks into the
 * folders and then deletes the old files.
 */
public class LegacyMultiBlockArchive extends MultiBlockArchive {

  private static final Logger log = Logger.getLogger(LegacyMultiBlockArchive.class.getName());

  private final String legacyBmfPath;
  private final String legacyBdfPath;

  public LegacyMultiBlockArchive(String manifestPath) {
    super(manifestPath);
    this.legacyBmfPath = manifestPath + "/" + IArchiveFileNames.BLOCK_MANIFEST_NAME;
    this.legacyBdfPath = manifestPath + "/" + IArchiveFileNames.BLOCK_DATA_FILE_NAME;
  }

  /**
   * @return true when the manifest folder holds version 1 archive files
   */
  public static boolean hasLegacyArchive(String manifestPath) {
    // Runs the same test as legacyExists, but for any manifest folder.
    return new File(manifestPath + "/" + IArchiveFileNames.BLOCK_MANIFEST_NAME).exists()
        && new File(manifestPath + "/" + IArchiveFileNames.BLOCK_DATA_FILE_NAME).exists();
  }

  private boolean legacyExists() {
    return new File(legacyBmfPath).exists() && new File(legacyBdfPath).exists();
  }

  /**
   * @return the number of records in the version 1 manifest; 0 when there is none
   */
  public synchronized long getNumLegacyRecords() throws IOException {
    // Without both files there is nothing to open, so the result is 0.
    if (!legacyExists()) {
      return 0L;
    }
    BlockArchiveVersion1 legacy = new BlockArchiveVersion1(legacyBmfPath, legacyBdfPath);
    try {
      legacy.open();
      return legacy.getNumRecords();
    }
    finally {
      legacy.close();
    }
  }

  /**
   * @return the size of the version 1 block data file alone
   */
  public long getLegacyBlockDataFileSizeOnly() {
    // File.length gives 0 when the file is missing.
    return new File(legacyBdfPath).length();
  }

  /**
   * Copies every live block of the version 1 archive into the folders, in block number order, and
   * then deletes the version 1 files. Stopping through the control leaves the version 1 files in
   * place; a later run starts the copy again, and blocks already copied are overwritten.
   */
  public synchronized void migrateVersion1(CompactStats stats, ArchiveMaintenanceJob.Step4ProgressControl control)
      throws IOException {
    if (!legacyExists()) {
      return;
    }
    Stopwatch st = new Stopwatch();
    BlockArchiveVersion1 legacy = new BlockArchiveVersion1(legacyBmfPath, legacyBdfPath);
    long numCopied = 0;
    long numRemoved = 0;
    try {
      legacy.open();
      open();
      long numRecords = legacy.getNumRecords();
      log.info("MIGRATE-V1: START numRecords=" + numRecords + ", " + this);
      for (long recordNum = 0; recordNum < numRecords; recordNum++) {
        // The control is checked before each record; an exception from check leaves the loop, the
        // finally closes the old archive, and the deletion below is skipped.
        control.increment();
        control.check();
        // Every record counts as completed; removed blocks and blocks without data also count as
        // compacted and are not copied.
        stats.appendNumBlocksCompleted(1);
        BackupBlock block = legacy.getBackupBlockForRecordNum(recordNum);
        if (block == null || block.isRemoved()) {
          numRemoved++;
          stats.appendNumBlocksCompacted(1);
          continue;
        }
        BackupData data = legacy.getBackupDataForRecordNumber(recordNum);
        if (data == null || data.isRemoved()) {
          numRemoved++;
          stats.appendNumBlocksCompacted(1);
          continue;
        }
        addExistingBlockRecord(data);
        numCopied++;
      }
    }
    finally {
      DataFile.close(legacy);
    }
    long legacySize = getLegacyBlockDataFileSizeOnly();
    // The size is read before the delete so the stats report the bytes freed; the results of the
    // deletes are not checked.
    new File(legacyBmfPath).delete();
    new File(legacyBdfPath).delete();
    stats.appendBytesRemoved(legacySize);
    log.info("MIGRATE-V1: DONE time(ms)=" + st.stop() + ", numCopied=" + numCopied + ", numRemoved=" + numRemoved
        + ", " + this);
  }

  @Override
  public String toString() {
    return "LegacyMultiBlockArchive[" + legacyBmfPath + ", " + super.toString();
  }
}
