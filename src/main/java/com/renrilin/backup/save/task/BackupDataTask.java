/*
 * Bundles, alongside the handler and file entry kept by Task, a shared memory buffer, a source
 * block and a special-data flag. All three are final, set only in the constructor, and read back
 * through getters, so the object carries no behavior of its own.
 */
package com.renrilin.backup.save.task;

import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.nio.shared.SharedMemoryBuffer;

public class BackupDataTask extends Task {
    private final SharedMemoryBuffer sharedMem;
    private final SourceBlock sourceBlock;
    private final boolean specialData;

    public BackupDataTask(IBackupHandler backupHandler, FileTodo fileTodo, 
            SharedMemoryBuffer sharedMem, SourceBlock sourceBlock, boolean specialData) {
        super(backupHandler, fileTodo);
        this.sharedMem = sharedMem;
        this.sourceBlock = sourceBlock;
        this.specialData = specialData;
    }

    public SharedMemoryBuffer getSharedMem() {
        return sharedMem;
    }

    public SourceBlock getSourceBlock() {
        return sourceBlock;
    }

    public boolean isSpecialData() {
        return specialData;
    }
}
