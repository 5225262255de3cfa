/*
 * Passes a null handler and a new FileVersion built from the to-do's backup file and last version
 * to FileVersionTask.
 */
package com.renrilin.backup.save.task;

import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.save.FileTodo;

/**
 * Sends the deletion of a file: its last version, already marked deleted, is saved as the new
 * version. No backup handler is involved.
 */
public class DeleteTask extends FileVersionTask {

    public DeleteTask(FileTodo fileTodo) {
        super(null, fileTodo, new FileVersion(fileTodo.getBackupFile(), fileTodo.getLastVersion()));
    }
}
