package com.renrilin.backup.manifest;

import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Format42;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the migration if the incoming manifest is version 4.
 * 
 * This is an expensive process.
 */
public class MigrationFrom4To5 {

    private static final Logger log = Logger.getLogger(MigrationFrom4To5.class.getName());

    private static final int MIGRATION_TO_VERSION = 5;

    /**
     * Backup length of a block that was written with bad compression. Such blocks are dropped during migration.
     */
    private static final long BAD_BLOCK_BACKUP_LENGTH = 524360L;

    /**
     * The main method that should get called if the current manifest is version 4. It migrates the BMF of the passed in
     * ManifestManager.
     * 
     * A temporary ManifestManager is created to write out all the converted BlockRecords. Its BMF then replaces the
     * original BMF. If the swap fails the original BMF is restored.
     * 
     * On success an indicator file is created and the properties are updated to version 5. The temporary
     * ManifestManager and its directory are always cleaned up. For details on the conversion itself please see
     * {@link #migrate4To5_step2(IBlockManifest, IBlockManifest, boolean)}
     */
    void migrate(ManifestManager mgr) {

        // The indicator is written after a successful swap. If it exists, only the version is
        // stored and the BMF is left untouched.
        File migrationIndicator = new File(mgr.getMigration4To5IndicatorPath());
        if (migrationIndicator.exists()) {
            try {
                log.warning("MIGRATE4>5: Migration INDICATOR EXISTS! Marking to version 5 and skipping!" + mgr);

                // set the current version so we don't have to touch the BMF or anithing.
                mgr.getProperties().setManifestVersion(MIGRATION_TO_VERSION).store();
            } catch (IOException e) {
                // Rethrown unchecked so the caller does not carry on as if version 5 had been
                // stored.
                throw new DebugRuntimeException(
                    "MIGRATE4>5: Exception saving state when migration already occurred! " + e + ", " + mgr, e);
            }

            return;
        }

        log.info("MIGRATE4>5: Starting migration! " + mgr);

        // Lets time this bad boy, because it might take a while for large manifests.
        Stopwatch st = new Stopwatch();

        // Create a temp ManifestManager to hold the migration records so that we don't destroy the current one.
        File tmpDir = new File(mgr.getManifestPath() + "-tmp45");       // "tmp" directory next to the manifest.
        FileUtility.deleteAll(tmpDir);                                  // Because it might already exist for whatever reason.

        // synchronize on the entire mgr while the migration runs.
        synchronized (mgr) {
            // Declared outside the try so the finally block can release the temporary manager on
            // every path.
            ManifestManager tmpMgr = null;

            // If the manifest cannot be opened, nothing is migrated and the stored version stays
            // at 4.
            Manifest manifest = mgr.openManifest();
            if (manifest != null) {
                // Starts true so that a missing or empty BMF still counts as migrated and gets the
                // indicator and version 5.
                boolean success = true;
                boolean blocksRemovedInStep1 = false;
                boolean blocksRemovedInStep2 = false;

                try {
                    synchronized (manifest) {
                        // Nothing to do if the manifest is already at the target version.
                        if (mgr.getProperties().getManifestVersion() >= MIGRATION_TO_VERSION) {
                            log.info("MIGRATE4>5: Already migrated to version " + MIGRATION_TO_VERSION + " - " + mgr);
                            // Returning here still runs the finally block, which releases the temp
                            // manager, deletes the temp directory and closes the manifest.
                            return;
                        }

                        // clean up BMF so that we don't have to deal with removed guys.
                        IBlockManifest bmf = manifest.getBlockManifest();

                        log.info("MIGRATE4>5-STEP1: Starting. " + bmf);
                        bmf.reset();
                        long numBlocksRemoved = bmf.verify(false, null);
                        // Any block removed by verify resets the maintenance timestamp and start
                        // entry to 0, so later maintenance starts from the beginning.
                        blocksRemovedInStep1 = numBlocksRemoved > 0;
                        log.info("MIGRATE4>5-STEP1: DONE - blocksRemovedInStep1=" + blocksRemovedInStep1 + ", " + st + ". " + bmf);

                        if (blocksRemovedInStep1) {
                            // return the last maintenance timestamp to 0 to force everything to be reverified.
                            mgr.getProperties().setLastMaintenanceTimestamp(0).setStartEntryNum(0).store();
                        }

                        // Now re-get the BMF since it may have been swapped out.
                        IBlockManifest oldBMF = manifest.getBlockManifest();

                        // Only do something if the BMF is not empty.
                        File oldBMFFile = oldBMF.getPath();
                        // A missing or zero-length BMF skips step 2 but still counts as success.
                        if (!oldBMFFile.exists() || oldBMFFile.length() <= 0) {
                            log.fine("MIGRATE4>5: No BMF or empty so nothing to do...skipping - mgr=" + mgr);
                        } else {
                            // We need this to rename the old BMF file.
                            File saveBMF = new File(mgr.getBlockManifestPath() + ".save45");

                            // Create a dummy temp ManifestManager to do the actual migration for us.
                            long dummyId = System.currentTimeMillis();
                            // The temp manager uses the -tmp45 directory, the current time as both
                            // ids and soft delete off, so it never shares files with the real
                            // manifest.
                            tmpMgr =
                                    ManifestManager.getInstance(new ManifestConfiguration(mgr.getConfig().getManifestManagerClass(), tmpDir
                                        .getAbsolutePath(), dummyId, dummyId, mgr.isBackupTarget(), false, mgr.getConfig()
                                            .getBlockArchiveDataFileSize()));

                            // open the manifest...because this wasn't opened previously.
                            Manifest tmpManifest = tmpMgr.openManifest();
                            if (tmpManifest != null) {
                                File tmpBMFFile = new File(tmpMgr.getBlockManifestPath());

                                // Now go write out the blockRecords.
                                IBlockManifest tmpBMF = tmpManifest.getBlockManifest();

                                // The original BMF is only read here. All converted records go to
                                // the temporary BMF.
                                blocksRemovedInStep2 = migrate4To5_step2(oldBMF, tmpBMF, mgr.isBackupTarget());

                                // need to make sure files are closed...ie windows and all that nasty cache stuff.
                                tmpMgr.closeManifest(tmpManifest);

                                tmpMgr.closeFiles();
                                tmpMgr.release();

                                // The original manifest is closed as well, because its BMF file is
                                // renamed next.
                                mgr.closeManifest(manifest);
                                manifest = null;
                                mgr.closeFiles();

                                // Rename the current BMF to the .save45 file.
                                if (oldBMFFile.renameTo(saveBMF)) {
                                    // now rename the new BMF to the currently used name
                                    boolean rename = tmpBMFFile.renameTo(oldBMFFile);
                                    // The saved original is deleted only once the new BMF holds
                                    // the original name.
                                    if (rename) {
                                        // delete the old one so we don't have too many of these crap files laying around taking up lots of space
                                        saveBMF.delete();

                                        success = true;
                                    } else {
                                        log.warning("MIGRATE4>5: FAILED to rename BMF while migrating, reverting - rename=" + rename + ", mgr="
                                                + mgr);
                                        // On failure the original name is cleared and the saved
                                        // BMF moved back. If that also fails, the original
                                        // survives only under the .save45 name.
                                        success = false;

                                        // revert to previous BMF.
                                        oldBMFFile.delete();
                                        if (!saveBMF.renameTo(oldBMFFile)) {
                                            log.warning("MIGRATE4>5: **** FAILED **** to rename saved back to original!!! - mgr=" + mgr);
                                        }
                                    }
                                } else {
                                    // If this first rename fails, both files stay where they were
                                    // and the version stays at 4.
                                    log.warning("MIGRATE4>5: **** FAILED **** to rename orig to saved!!! - mgr=" + mgr);
                                    success = false;
                                }

                                log.info("MIGRATE4>5: Done with BMF migration! success=" + success + ", time(ms)=" + st.stop() + ", blocksRemovedInStep2="
                                        + blocksRemovedInStep2 + ", " + mgr);

                            } else {
                                log.warning("MIGRATE4>5: Failed to open the temp Manifest FAILED...skipping - mgr=" + mgr);
                                success = false;
                            }
                        }

                        // The indicator is created before the version is stored. If the process
                        // stops between the two, the indicator check at the top finishes the job
                        // on the next run.
                        if (success) {
                            try {
                                // write out done indicator.

                                log.info("MIGRATE4>5: Creating migration success indicator file. " + mgr);
                                migrationIndicator.createNewFile();
                            } catch (Throwable e) {
                                DebugException d = new DebugException("MIGRATE4>5: Exception creating indicator file! " + e, e);
                                log.log(Level.WARNING, d.getMessage(), d);
                            }

                            mgr.getProperties().setManifestVersion(MIGRATION_TO_VERSION).store();

                            // force maintenance if needed.
                            if (blocksRemovedInStep2) {
                                // Blocks dropped in step 2 force full maintenance, the same way as
                                // blocks removed in step 1.
                                mgr.getProperties().setLastMaintenanceTimestamp(0).setStartEntryNum(0).store();
                            }
                        }
                    }
                } catch (Throwable e) {
                    // when this occurs just re-throw an unchecked exception. Since everything is programattic
                    // it should never happen, in which case we'll need to know about it.
                    throw new DebugRuntimeException("MIGRATE4>5: Exception while migrating, " + e + ", " + mgr, e);
                } finally {
                    // Runs on success, early return and exception alike, so no temporary manager
                    // or -tmp45 directory is left behind.
                    if (tmpMgr != null) {
                        tmpMgr.release();
                    }

                    // clean up tmp directory so we can begin again.
                    FileUtility.deleteAll(tmpDir);

                    mgr.closeManifest(manifest);
                }

                // Only for a backup target, and only after the original manifest has been closed: if blocks were removed,
                // reopen the manifest and clear its BMF cache.
                if (success && mgr.isBackupTarget() && (blocksRemovedInStep1 || blocksRemovedInStep2)) {
                    manifest = mgr.openManifest();
                    if (manifest != null) {
                        try {
                            log.warning("MIGRATE4>5: Clearing BMF cache becauses blocks were removed! " + mgr);
                            // A failure to clear is only logged, because version 5 is already
                            // stored by this point.
                            manifest.getBlockManifest().clear();
                        } catch (Throwable e) {
                            DebugException d = new DebugException("MIGRATE4>5: Exception clearing BMF! " + e + ", " + mgr, e);
                            log.log(Level.WARNING, d.getMessage(), d);
                        } finally {
                            mgr.closeManifest(manifest);
                        }
                    }
                }
            } else {
                log.info("MIGRATE4>5: Failed to open the Manifest...skipping - mgr=" + mgr);
            }
        }
    }

    /**
     * Steps through every record of the passed in BlockManifest and writes the valid ones to the passed in copy.
     * 
     * Removed records are skipped. Blocks with the bad compression backup length and blocks with a handlerId outside
     * -1..6 are skipped and counted as removed. The handlerId of every other SourceBlock is converted to a BlockType
     * before the block is added to the copy.
     * 
     * @return true if any blocks were dropped
     */
    public final static boolean migrate4To5_step2(IBlockManifest bmf, IBlockManifest copy, boolean isBackupTarget) throws Exception {

        // Lets time this bad boy, because it might take a while for large manifests.
        log.info("MIGRATE4>5-STEP2: Starting. " + bmf);
        Stopwatch st = new Stopwatch();
        long numBlocksRemoved = 0;

        long numRecords = bmf.getNumRecords();
        // Records are read by number from 0 to numRecords - 1. Dropped records are not copied, so
        // the copy can hold fewer records than the original.
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {

            // Logs progress at records 0, 100000, 200000 and so on.
            if (recordNum % 100000 == 0) {
                log.info("MIGRATE4>5-STEP2 ... " + recordNum + "/" + numRecords + "; " + bmf.getPath());
            }

            BlockRecord block = bmf.getBlockRecordForRecordNum(recordNum);

            // If this guy is already marked removed, don't bother checking/copying it.
            if (block.isRemoved()) {
                // Records already marked removed are not counted in numBlocksRemoved, so on their
                // own they never force re-maintenance.
                continue;
            }

            // drop blocks written with bad compression.
            if (block instanceof BackupBlock) {
                BackupBlock bb = (BackupBlock) block;
                // A BackupBlock with this length is dropped and counted before any type conversion
                // is attempted.
                if (bb.getBackupLength() == BAD_BLOCK_BACKUP_LENGTH) {
                    log.warning("MIGRATE4>5-STEP2: Skipping BAD COMPRESSION block! " + block + "; " + bmf.getPath());
                    numBlocksRemoved++;
                    continue;
                }
            }

            // A record that is not a SourceBlock and was not dropped above is not written to the
            // copy.
            if (block instanceof SourceBlock) {
                SourceBlock sourceBlock = (SourceBlock) block;

                // the old type field holds the handlerId; read it as a short so it can be range checked.
                short handlerId = (short) sourceBlock.getType();
                // Valid handlerIds are -1 through 6. Anything else is dropped and counted here
                // rather than passed to convertHandlerId, where confirm would throw.
                if (handlerId < -1 || handlerId > 6) {
                    log.warning("MIGRATE4>5-STEP2: Skipping INVALID handlerId block! " + block + "; " + bmf.getPath());
                    numBlocksRemoved++;
                    continue;
                }

                byte type = convertHandlerId(handlerId);
                // The record's type is changed in place before the record is added to the copy.
                sourceBlock.setType(type);

                // that's it, we've changed the type, now write it to the copy.
                copy.addExistingBlockRecord(sourceBlock);
            }
        }

        st.stop();
        log.info("MIGRATE4>5-STEP2: DONE - numBlocksRemoved=" + numBlocksRemoved + ", " + st + ". " + bmf);

        // True when at least one block was dropped for bad length or an invalid handlerId.
        return (numBlocksRemoved > 0);
    }

    /**
     * Convert an old handlerId to the new BlockType byte. A handlerId of -1 (unknown block type) is returned unchanged.
     */
    private final static byte convertHandlerId(short handlerId) throws Exception {

        // We may encounter -1s, which are unknown block types. These get written right back out.
        if (handlerId == -1) {
            // -1 returns before confirm, which accepts only 0 through 6.
            return -1;
        }

        // Starts from 0 so the result carries only the encryption code and, when set, compression
        // flag 16.
        byte type = 0;

        // handlerIds 4 and up used 448 bit encryption.
        if (handlerId >= 4) {
            // For example, handlerIds 4 and 6 get code 2 with compression, and 5 gets code 2
            // without it.
            type = BlockType.setEncryptionCode(type, (byte) 2);
        } else {
            // assume 128
            type = BlockType.setEncryptionCode(type, (byte) 1);
        }

        // all handlerIds except 1, 2 and 5 were compressed, so set the compression flag.
        if (!(handlerId == 1 || handlerId == 2 || handlerId == 5)) {
            type = BlockType.setFlag(type, (short) 16);
        }

        // we have now determined the new type.
        // lets verify that it is the same as the original guy.
        confirm(handlerId, type);

        return type;
    }

    /**
     * This will confirm that the type did infact convert from its handlerId.
     * 
     * @throws Exception
     */
    private static void confirm(short handlerId, byte type) throws Exception {
        // confirm that it worked.
        switch (handlerId) {
            // HandlerIds 0 and 3 must convert alike, as must 1 and 2, and 4 and 6.
            case 0:
                // we need compression and encryption
                compressionOn(type);
                encryptionOn(type);
                encrypt128(type);
                break;

            case 1:
                // just encryption
                compressionOff(type);
                encryptionOn(type);
                encrypt128(type);
                break;

            case 2:
                // just encryption
                compressionOff(type);
                encryptionOn(type);
                encrypt128(type);
                break;

            case 3:
                // we need compression and encryption
                compressionOn(type);
                encryptionOn(type);
                encrypt128(type);
                break;

            case 4:
                // we need compression and encryption 448
                compressionOn(type);
                encryptionOn(type);
                encrypt448(type);
                break;

            case 5:
                // just encryption 448
                compressionOff(type);
                encryptionOn(type);
                encrypt448(type);
                break;

            case 6:
                // we need compression and encryption 448
                compressionOn(type);
                encryptionOn(type);
                encrypt448(type);
                break;

            // Only 0 through 6 are accepted here.
            default:
                throw new Exception("INVALID HANDLER ID! - handlerId=" + handlerId);
        }
    }

    // Different functions for making a good error message (makes it easier than trying to pass boolean's around).

    private final static void compressionOn(byte type) throws Exception {
        boolean compression = BlockType.isCompressSet(type);
        if (!compression) {
            throw new Exception("Compression should be set! type=" + type);
        }
    }

    private final static void compressionOff(byte type) throws Exception {
        boolean compression = BlockType.isCompressSet(type);
        if (compression) {
            throw new Exception("Compression should NOT be set! type=" + type);
        }
    }

    private final static void encryptionOn(byte type) throws Exception {
        boolean enc = BlockType.isEncryptionEnabled(type);
        if (!enc) {
            throw new Exception("Encryption should be specified! type=" + type);
        }
    }

    private final static void encrypt448(byte type) throws Exception {
        boolean enc448 = BlockType.isBlowfish448(type);
        if (!enc448) {
            throw new Exception("Encryption 448 should be specified! type=" + type);
        }
    }

    private final static void encrypt128(byte type) throws Exception {
        boolean enc128 = BlockType.isBlowfish128(type);
        if (!enc128) {
            throw new Exception("Encryption 128 should be specified! type=" + type);
        }
    }

    public static void main(String[] args) {
        // just a test to make sure convert works.
        try {
            Format42.start(Level.FINE);

            // first just test the method converter in its ability to translate.
            confirm((short) 0, (byte) 17);
            confirm((short) 1, (byte) 1);
            confirm((short) 2, (byte) 1);
            confirm((short) 3, (byte) 17);
            confirm((short) 4, (byte) 18);
            confirm((short) 5, (byte) 2);
            confirm((short) 6, (byte) 18);

            // now confirm that bad values are still bad.
            try {
                // 7 must throw; the exception is printed as the expected result.
                confirm((short) 7, (byte) 0);
            } catch (Exception e) {
                System.out.println("OK: " + e);
            }

            String manifestPath = "/Users/example_user/bad-bmf/migration4To5Test/";

            // delete the property to make it so that we're always running migration.
            new File(manifestPath + ".properties").delete();

            // Create a dummy temp ManifestManager.
            long dummyId = System.currentTimeMillis();
            // args[0] is required. Without it the index exception is caught below and printed.
            boolean isBackupTarget = Boolean.valueOf(args[0]);
            ManifestManager mm =
                    ManifestManager.getInstance(new ManifestConfiguration(ManifestManager.class, manifestPath, dummyId, dummyId, isBackupTarget, false,
                        4242538496L));
            // The properties file is deleted above and version 4 is stored, so the manifest starts
            // out as an unmigrated version 4 one.
            mm.getProperties().setManifestVersion(4).store();

            mm.initialize();

        } catch (Throwable e) {
            e.printStackTrace();
        }

    } // end main
}
