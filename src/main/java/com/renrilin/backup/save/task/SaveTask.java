/*
 * FileVersionTask that also carries VersionData and can close the handler it was built with.
 */
package com.renrilin.backup.save.task;

import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.save.FileTodo;

public class SaveTask extends FileVersionTask {
    private final VersionData versionData;

    public SaveTask(IBackupHandler backupHandler, FileTodo fileTodo, FileVersion fileVersion, VersionData versionData) {
        super(backupHandler, fileTodo, fileVersion);
        this.versionData = versionData;
    }

    /**
     * The handler field may be null, as Task allows, and in that case this does nothing.
     */
    public void closeHandler() {
        if (backupHandler != null)
            backupHandler.close();
    }

    public VersionData getVersionData() {
        return versionData;
    }
}
