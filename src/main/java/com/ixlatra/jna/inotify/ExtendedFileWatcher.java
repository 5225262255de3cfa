package com.ixlatra.jna.inotify;

import com.renrilin.io.filewatcher.FileWatcher;

import java.io.File;

/**
 * An extension to com.renrilin.io.filewatcher.FileWatcher to allow special handling 
 * in cases where a directory being watched has itself been deleted.
 */
public abstract class ExtendedFileWatcher extends FileWatcher {

    /**
     * Raise an event when a backup directory has been deleted directly.
     * 
     * @param f
     *            The deleted file.
     */
    public abstract void fileSelfDeleted(File f);

}
