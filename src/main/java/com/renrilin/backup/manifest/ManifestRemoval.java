/*
 * Removes a manifest directory, either by deleting it or, when a soft delete code is given, by
 * renaming it next to itself with the code appended. The boolean overload maps true to
 * SoftDeleteCode.DELETED and false to null, which means a hard delete, then calls the code
 * overload. A missing directory is skipped, with a warning only when logNonExistence is set.
 * Failures are logged, not thrown.
 */
package com.renrilin.backup.manifest;

import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ManifestRemoval {

    private static final Logger log = Logger.getLogger(ManifestRemoval.class.getName());

    public static void removeManifest(String manifestPath, boolean softDelete, boolean logNonExistence) {
        SoftDeleteCode softDeleteCode = softDelete ? SoftDeleteCode.DELETED : null;
        removeManifest(manifestPath, softDeleteCode, logNonExistence);
    }

    public static void removeManifest(String manifestPath, SoftDeleteCode softDeleteCode, boolean logNonExistence) {
        // The path is made absolute so that the logged paths and the soft delete name built from
        // it give the full location rather than one relative to the working directory.
        File manifestDir = new File(manifestPath).getAbsoluteFile();
        if (!manifestDir.exists()) {
            if (logNonExistence) {
                log.warning("Could not remove computer backup directory.  It doesn't exist: " + manifestDir);
            }
            return;
        }
        if (softDeleteCode != null) {
            moveManifest(manifestDir, softDeleteCode);
        } else {
            if (FileUtility.deleteAll(manifestDir)) {
                log.info("Deleted backup directory: " + manifestDir);
            } else {
                log.warning("Could not delete backup directory: " + manifestDir);
            }
        }
    }

    private static void moveManifest(File manifestDir, SoftDeleteCode softDeleteCode) {
        if (!manifestDir.exists()) {
            return;
        }
        if (softDeleteCode == null) {
            DebugException d = new DebugException("ERROR moving backup directory.  Soft delete code is NULL for manfest=" + manifestDir);
            log.log(Level.WARNING, d.getMessage(), d);
            return;
        }
        // The target is the manifest path, a dot and the code's text. For example, /data/m with
        // the code DELETED becomes /data/m.DELETED.
        File softDeleteDir = new File(manifestDir + "." + softDeleteCode);
        if (softDeleteDir.exists()) {
            // An earlier soft delete with the same code is first moved aside under a millisecond
            // timestamp suffix so that it does not block the rename. If that move fails, the
            // manifest stays where it is.
            File newSoftDeleteFile = new File(softDeleteDir + "." + System.currentTimeMillis());
            log.info("Soft delete directory already exists.  Renaming to " + newSoftDeleteFile);
            if (!softDeleteDir.renameTo(newSoftDeleteFile)) {
                log.warning("Cannot move backup directory.  Failed to rename existing soft delete directory: " + softDeleteDir);
                return;
            }
        }
        // we want to rename the manifest file to the specified soft delete location -- ensure it exists
        if (!FileUtility.ensurePath(softDeleteDir)) {
            log.warning("Cannot move backup directory.  Failed to ensure soft delete dir: " + softDeleteDir);
            return;
        }
        if (manifestDir.renameTo(softDeleteDir)) {
            log.info("Moved files from " + manifestDir + " to " + softDeleteDir);
        } else {
            log.warning("Backup directory move failed. Attemped to move from " + manifestDir + " to " + softDeleteDir);
        }
    }

    public static void main(String[] args) {
        removeManifest("testmanifest", SoftDeleteCode.DELETED, false);
    }
}
