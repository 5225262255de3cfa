/*
 * An immutable holder that ties a file version to the handler able to read its data and to the
 * file history it came from, so the restore step has everything it needs in one object.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.SecureFileVersion;

/**
 * One file version to restore, with the handler that wrote its data and its file history.
 */
public class RestoreTodo {

    private final SecureFileVersion fileVersion;
    private final IBackupHandler backupHandler;
    private final FileHistory fileHistory;

    public RestoreTodo(SecureFileVersion fileVersion, IBackupHandler backupHandler, FileHistory fileHistory) {
        this.fileVersion = fileVersion;
        this.backupHandler = backupHandler;
        this.fileHistory = fileHistory;
    }

    public SecureFileVersion getFileVersion() {
        return fileVersion;
    }

    public IBackupHandler getBackupHandler() {
        return backupHandler;
    }

    public FileHistory getFileHistory() {
        return fileHistory;
    }

    @Override
    public String toString() {
        // The file history is left out of the string.
        return "RestoreTodo[fileVersion=" + fileVersion + ", handler=" + backupHandler + "]";
    }
}
