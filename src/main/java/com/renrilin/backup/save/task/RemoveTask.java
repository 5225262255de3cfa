/*
 * Builds a Task for the to-do with a null handler and adds no state.
 */
package com.renrilin.backup.save.task;

import com.renrilin.backup.save.FileTodo;

/**
 * Removes a file and all its versions from the archive. No backup handler is involved.
 */
public class RemoveTask extends Task {

    public RemoveTask(FileTodo fileTodo) {
        super(null, fileTodo);
    }
}
