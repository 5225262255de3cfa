/*
 * A snapshot of one watched file or directory: its parent, whether it is a directory, whether its
 * subdirectories are watched, the last modified time recorded and the set of children already
 * known. Identity fields are final, while modified and the contents of fileList change as passes
 * update the entry. It is Serializable, so an entry can be written out together with its children
 * set.
 */
package com.renrilin.io.filewatcher.drivers;

import java.io.File;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * What the {@link CacheFileWatcherDriver} last saw of one watched file or directory.
 */
public class CacheEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /** the directory holding this entry, null for a watched root */
    public final File parentFolder;
    public final File file;
    public final boolean watchSubDirs;
    public final boolean isDirectory;
    /** last modified time seen; 0 until recorded, so an unrecorded entry reports a change on the first pass */
    public long modified;
    /** children already known, for a directory whose subdirectories are watched */
    public final Set<File> fileList = new HashSet<File>();

    public CacheEntry(File parentFolder, File file, boolean watchSubDirs, boolean recordLastModified) {
        this.parentFolder = parentFolder;
        this.file = file;
        this.watchSubDirs = watchSubDirs;
        // Taken once at construction, so the flag keeps its value even if the path later changes
        // kind.
        this.isDirectory = file.isDirectory();
        // When recordLastModified is false, modified stays 0.
        if (recordLastModified) {
            // File.lastModified returns 0 for a missing file, the same as an unrecorded entry.
            this.modified = file.lastModified();
        }
    }

    @Override
    public String toString() {
        return "CacheEntry[file=" + file + ", dir=" + isDirectory + ", modified=" + modified + ", children="
            + fileList.size() + "]";
    }
}
