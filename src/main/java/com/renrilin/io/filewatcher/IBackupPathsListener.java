/*
 * Receives backup directories and files found during a scan, and reports whether any have been
 * added. Both add methods may throw any exception, which the scanning caller must deal with.
 */
package com.renrilin.io.filewatcher;

import java.io.File;

/**
 * Told of the backup paths found while scanning, so a watcher driver can start watching them.
 */
public interface IBackupPathsListener {

    /** @return true once at least one backup path has been added */
    public boolean hasBackupPaths();

    public void addBackupDirectory(File dir) throws Exception;

    public void addBackupFile(File file) throws Exception;
}
