package com.renrilin.os.mac.scanner;

import java.io.File;

/**
 * One entry given by MacDirectoryEnumerator: the file and whether it is a directory.
 */
public class DirectoryEnumeratorResult {

    private final File file;
    private final boolean directory;

    public DirectoryEnumeratorResult(File file, boolean directory) {
        this.file = file;
        this.directory = directory;
    }

    public File getFile() {
        return file;
    }

    public boolean isDirectory() {
        return directory;
    }

    @Override
    public String toString() {
        return "DirectoryEnumeratorResult[file=" + file + ", directory=" + directory + "]";
    }
}
