/*
 * Abstract Task subtype that adds a FileVersion to the handler and file entry. The version is
 * final, set once in the constructor and read only through its getter.
 */
package com.renrilin.backup.save.task;

import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.save.FileTodo;

public abstract class FileVersionTask extends Task {
    private final FileVersion fileVersion;

    public FileVersionTask(IBackupHandler backupHandler, FileTodo fileTodo, FileVersion fileVersion) {
        super(backupHandler, fileTodo);
        this.fileVersion = fileVersion;
    }

    public FileVersion getFileVersion() {
        return fileVersion;
    }
}
