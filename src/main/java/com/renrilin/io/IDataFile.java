/*
 * The lifecycle of a lockable data file: open returns the file ready for use or fails on a missing
 * file or a lock that cannot be taken, checkOpen throws once it is closed, and close ends use.
 */
package com.renrilin.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A file that is opened (and locked) for use, and closed afterwards.
 */
public interface IDataFile {

    public IDataFile open() throws FileNotFoundException, FileLockException, IOException;

    public void close();

    public void clear() throws IOException;

    public void checkOpen() throws DataFileClosedException;

    public boolean delete();

    public boolean exists();

    public File getPath();

    public long length();

    public boolean canWrite();

    public boolean isLocked();
}
