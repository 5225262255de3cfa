/*
 * Base of the task classes. It holds the backup handler and the file entry a task works on, both
 * fixed at construction, and gives every task the same string form.
 */
package com.renrilin.backup.save.task;

import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.utils.LangUtils;

public abstract class Task {
    /**
     * Protected so that subclasses such as SaveTask and UpdateMetadataTask can close it
     * themselves.
     */
    protected final IBackupHandler backupHandler;
    private final FileTodo fileTodo;

    public Task(IBackupHandler backupHandler, FileTodo fileTodo) {
        this.backupHandler = backupHandler;
        this.fileTodo = fileTodo;
    }

    /**
     * This may have a backup handler
     */
    public IBackupHandler getBackupHandler() {
        return backupHandler;
    }

    public FileTodo getFileTodo() {
        return fileTodo;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        // Builds the class short name, '@' and hashCode, then the file entry in brackets; the
        // handler is left out of the text.
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("fileTodo = ").append(fileTodo);
        buffer.append("]");
        return buffer.toString();
    }
}
