/*
 * FileVersionTask that carries VersionData alongside the version and has the same null-guarded
 * handler close as SaveTask.
 */
package com.renrilin.backup.save.task;

import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.save.FileTodo;

public class UpdateMetadataTask extends FileVersionTask {
    private final VersionData versionData;

    public UpdateMetadataTask(IBackupHandler backupHandler, FileTodo fileTodo, FileVersion fileVersion,
            VersionData versionData) {
        super(backupHandler, fileTodo, fileVersion);
        this.versionData = versionData;
    }

    /**
     * Does nothing when the task was built with a null handler.
     */
    public void closeHandler() {
        if (backupHandler != null)
            backupHandler.close();
    }

    public VersionData getVersionData() {
        return versionData;
    }
}
