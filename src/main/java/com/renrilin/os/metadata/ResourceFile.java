/*
 * Abstract File subclass whose constructors mirror File's, so a stream's path can go wherever a
 * File is expected. Subclasses map it to the owning file and to an ordinary path for restore.
 */
package com.renrilin.os.metadata;

import java.io.File;
import java.net.URI;

/**
 * A stream that belongs to a file without being a file of its own (a Mac resource fork, a Windows named stream). Its
 * path names the stream; {@link #getActualFile()} names the file it belongs to.
 */
public abstract class ResourceFile extends File {

    private static final long serialVersionUID = 1L;

    public ResourceFile(File parent, String child) {
        super(parent, child);
    }

    public ResourceFile(String parent, String child) {
        super(parent, child);
    }

    public ResourceFile(String pathname) {
        super(pathname);
    }

    public ResourceFile(URI uri) {
        super(uri);
    }

    /**
     * @return the file the stream belongs to
     */
    public abstract File getActualFile();

    /**
     * @return a plain file path the stream can be restored to
     */
    public abstract File getSafeOutputFile();
}
