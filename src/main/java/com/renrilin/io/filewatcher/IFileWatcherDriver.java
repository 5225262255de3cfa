package com.renrilin.io.filewatcher;

import java.io.File;
import java.util.Collection;

/**
 * An interface for a FileWatcher driver, such as CacheFileWatcherDriver. It 
 * must notify the FileWatcher of changes made to files within the watchList.
 */
public interface IFileWatcherDriver
{
    /**
     * Sets the FileWatcher to notify of changes as they occur.
     * @param p_fileWatcher
     */
    public void setFileWatcher(FileWatcher p_fileWatcher);

    /**
     * Provides the driver with a list of files or directories to watch. 
     * @param p_watchList
     * @param watchSubDirs true to include subdirectories
     */
    public void startWatching(Collection<File> p_watchList, boolean watchSubDirs) throws Exception;

    /**
     * Provides the driver with one file or directory to watch. 
     * @param p_watchList
     * @param watchSubDirs true to include subdirectories
     */
    public void startWatching(File p_watchList, boolean watchSubDirs) throws Exception;

    /**
     * Provides the driver with a list of files or directories to stop watching.
     * @param p_watchList
     */
    public void stopWatchingAll(Collection<File> p_watchList);

    /**
     * Provides the driver with one file or directory to stop watching.
     * @param p_watchList
     */
    public void stopWatching(File p_watchList);

    /**
     * Stop all change monitoring, clear the watchList.
     */
    public void stop();
    
    /**
     * Wake up the driver's monitoring threads.
     */
    public void wakeup();
}
