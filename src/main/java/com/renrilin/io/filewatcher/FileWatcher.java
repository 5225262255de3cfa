package com.renrilin.io.filewatcher;

import com.renrilin.io.IExclusions;
import com.renrilin.io.filewatcher.drivers.CacheFileWatcherDriver;

import java.io.File;
import java.util.Collection;
import java.util.logging.Logger;

/**
 * The class for monitoring changes of files.
 *  
 */
public abstract class FileWatcher
{
    private static final Logger log               = Logger.getLogger(FileWatcher.class.getName());
    private final IFileWatcherDriver driver;
    private IExclusions exclusions;

	/**
	 * Initializes a FileWatcher using the default CacheFileWatcherDriver.
	 */
    public FileWatcher()
	{
		this(new CacheFileWatcherDriver());
	}
	
	/**
	 * Initializes a FileWatcher using the specified FileWatcherDriver.
	 */
	public FileWatcher(IFileWatcherDriver p_driver)
	{
		driver = p_driver;
		// The driver receives this before any subclass constructor or field initializer has run,
		// so it must not call back from inside setFileWatcher. A null driver fails here with a
		// NullPointerException.
		driver.setFileWatcher(this);
	}
    
    /**
     * Returns the driver to be used by the FileWatcher.
     * @return IFileWatcherDriver 
     */
    public IFileWatcherDriver getDriver()
    {
        return driver;
    }

	/**
	 * Callbacks the driver invokes for changes under watched paths; subclasses decide how to
	 * report them.
	 */
	abstract public void fileCreated(File p_file);

	abstract public void fileModified(File p_file);

	abstract public void fileDeleted(File p_file);
	
	abstract public void finished();

	
	/**
	 * Starts monitoring file changes to the file path and all subdirectories.
	 * @param p_path File instance pointing to the path to watch, can be a directory, but if it is a file, only the one file will be 
	 *  watched. 
	 * @throws Exception if the driver fails to start watching
	 */
	public void startWatching(File p_path) throws Exception
	{
		// Subdirectories are included by default.
		startWatching(p_path,true);
	}
	
	/**
	 * Starts watching file changes to the file path.  If watchSubDirs is true, then subdirectories will be included.
	 * @param p_path File instance pointing to the path to watch, can be a directory, but if it is a file, only the one file will be watched.
	 * @param p_watchSubDirs boolean if true, watch all subdirectories, false only current directory.
	 * @throws Exception if the driver fails to start watching
	 */
	public void startWatching(File p_path, boolean p_watchSubDirs) throws Exception
	{
		driver.startWatching(p_path,p_watchSubDirs);
	}
	
	
	/**
	 * Stops all file change monitoring for specified path (including subdirectories, if enabled for that path).
	 * @param p_path File instance pointing to a directory that is currently being watched, upon success, the 
	 *  directory (and all subdirectories, if enabled) will be removed from the list of monitored paths.
	 */
	public void stopWatching(File p_path)
	{
		driver.stopWatching(p_path);
	}
	
	/**
	 * Stops file change monitoring for each of the given paths.
	 * @param paths
	 */
	public void stopWatchingAll(Collection<File> paths)
	{
		driver.stopWatchingAll(paths);
	}
	
	/**
	 * Stops all file change monitoring. 
	 */
	public void stop()
	{
		driver.stop();
	}
	
	/**
	 * Forwards to the driver, which per its interface wakes its monitoring threads.
	 */
	public void wakeup()
	{
		driver.wakeup();
	}
	
	/**
	 * @param file
	 * @return boolean true if the file should be ignored
	 */
	public boolean ignore(File file){
		// With no exclusions set, nothing is ignored.
		return (exclusions != null) && exclusions.isExcluded(file);
	}
	
	public void setExclusions(IExclusions exclusions) {
		this.exclusions = exclusions;
	}
}
