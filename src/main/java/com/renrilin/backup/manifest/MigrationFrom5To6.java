package com.renrilin.backup.manifest;

import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the migration if the incoming manifest is version 5 .
 * 
 * The migration from version 5 to version 6 is that metadata files have changed their file names. They have been
 * prepended with a "cp" prefix. All version 5 manifests should be migrated to the new format.
 * 
 * We are renaming the following files:
 * 
 * ~tl -> cptl ~fmf -> cpfmf ~fmfx -> cpfmfx ~fmfp -> cpfmfp ~hdf -> cphdf ~bp -> cpbp
 */
public class MigrationFrom5To6 {

    private static final Logger log = Logger.getLogger(MigrationFrom5To6.class.getName());

    private static final int MIGRATION_TO_VERSION = 6;

    /**
     * The ManifestManager to migrate.
     */
    private final ManifestManager mgr;

    /**
     * Pass in our manifest manager.
     * 
     * @param mgr
     */
    public MigrationFrom5To6(ManifestManager mgr) {
        this.mgr = mgr;
    }

    /**
     * The main method that should get called if the current manifest is version 5. It renames the metadata files and
     * reverts the renames if any of them fails.
     */
    void migrate() {

        // An existing indicator means the renames already happened, so only version 6 is stored.
        File migrationIndicator = new File(mgr.getMigration5To6IndicatorPath());
        if (migrationIndicator.exists()) {
            try {
                log.warning(msg("Migration INDICATOR EXISTS! Marking to version 6 and skipping!"));

                mgr.getProperties().setManifestVersion(MIGRATION_TO_VERSION).store();
            } catch (IOException e) {
                throw new DebugRuntimeException(msg("Exception saving state when migration already occurred!"), e);
            }
            return;
        }

        log.info(msg("Starting migration!"));

        synchronized (mgr) {

            try {
                Stopwatch st = new Stopwatch();
                boolean success = true;

                String manifestPath = mgr.getManifestPath();

                // go through and rename each metadata file as needed.
                success = rename(manifestPath, "~tl", "cptl");
                if (success) {
                    success = rename(manifestPath, "~fmf", "cpfmf");
                    if (success) {
                        success = rename(manifestPath, "~fmfx", "cpfmfx");
                        if (success) {
                            success = rename(manifestPath, "~fmfp", "cpfmfp");
                            if (success) {
                                success = rename(manifestPath, "~hdf", "cphdf");
                                if (success) {
                                    success = rename(manifestPath, "~bp", "cpbp");
                                }
                            }
                        }
                    }
                }

                // Revert runs for all six names whichever rename failed. Names with no new-named
                // file are skipped, and a failed revert is only logged.
                if (!success) {
                    // oops, these weren't successful so lets reverse things.
                    revert(manifestPath, "~tl", "cptl");
                    revert(manifestPath, "~fmf", "cpfmf");
                    revert(manifestPath, "~fmfx", "cpfmfx");
                    revert(manifestPath, "~fmfp", "cpfmfp");
                    revert(manifestPath, "~hdf", "cphdf");
                    revert(manifestPath, "~bp", "cpbp");
                }

                log.info(msg("Done with rename migration! success=" + success + ", time(ms)=" + st.stop()));

                // Version 6 is stored only when every rename succeeded or had nothing to rename.
                // Otherwise the stored version stays 5.
                if (success) {
                    try {
                        // write out done indicator.
                        log.info(msg("Creating migration success indicator file. " + migrationIndicator));
                        // As in the 4-to-5 migration, the indicator is created before the version
                        // is stored.
                        migrationIndicator.createNewFile();
                    } catch (Throwable e) {
                        DebugException d = new DebugException(msg("Exception creating indicator file! " + e), e);
                        log.log(Level.WARNING, d.getMessage(), d);
                    }

                    mgr.getProperties().setManifestVersion(MIGRATION_TO_VERSION).store();
                }
            } catch (Throwable e) {
                // when this occurs just re-throw an unchecked exception. Since everything is programattic
                // it should never happen, in which case we'll need to know about it.
                throw new DebugRuntimeException(msg("Exception while migrating, " + e), e);
            }
        }
    }

    /**
     * Rename the file from the old to the new only if it exists. If it doesn't exist then this is a no op, and we'll
     * consider it ok.
     * 
     * @param manifestPath
     * @param oldName
     * @param newName
     * @return true if renamed or nothing to rename, false if the rename failed or the new file already exists.
     */
    private boolean rename(String manifestPath, String oldName, String newName) {
        // Names are joined with "/", so path "m" and "~tl" give "m/~tl".
        File oldFile = new File(manifestPath + "/" + oldName);
        // A missing old file counts as success, so a directory that is partly renamed can go
        // through again.
        if (oldFile.exists()) {
            File newFile = new File(manifestPath + "/" + newName);
            // An existing new name is never overwritten. This returns false, which triggers the
            // revert of all six names.
            if (newFile.exists()) {
                log.warning(msg("FAILED TO RENAME, NEW FILE ALREADY EXISTS! newFile=" + newFile));
                return false;
            }

            log.info(msg("Renaming " + oldFile + " to " + newFile));
            boolean ok = oldFile.renameTo(newFile);
            if (!ok) {
                log.warning(msg("FAILED TO RENAME " + oldFile + " to " + newFile));
            }

            return ok;
        }

        // Otherwise we didn't need to rename it so it is good enough to return true.
        return true;
    }

    /**
     * If the migration of a file fails, we should change it back, if it exists.
     * 
     * @param manifestPath
     * @param oldName
     * @param newName
     * @return true if reverted or nothing to revert, false if the rename back failed.
     */
    private boolean revert(String manifestPath, String oldName, String newName) {
        // Rename the new-named file back to its old name, if it exists.
        File newFile = new File(manifestPath + "/" + newName);
        // Only new-named files that exist are moved back.
        if (newFile.exists()) {
            File oldFile = new File(manifestPath + "/" + oldName);

            log.info(msg("Reverting " + newFile + " to " + oldFile));
            boolean ok = newFile.renameTo(oldFile);
            if (!ok) {
                log.warning(msg("FAILED TO REVERT " + newFile + " to " + oldFile));
            }

            return ok;
        }

        // Otherwise we didn't need to rename it so it is good enough to return true.
        return true;
    }

    /**
     * Every log message gets the version prefix and the manager appended.
     */
    private String msg(String m) {
        return "MIGRATE5>6: " + m + "; " + mgr;
    }

}
