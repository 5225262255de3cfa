/*
 * Polls watched files and directories on a background daemon thread, compares each cached
 * last-modified time with the file's current one, and reports creations, modifications and
 * deletions to a FileWatcher. The cache maps each watched File to a CacheEntry. Directories
 * watched with subdirectories record their children there, and new children found during a poll
 * get their own entries. Callers and the polling thread share the cache under this object's
 * monitor: the thread copies the entries under the lock, checks them without it, and relocks only
 * to change the map. setFileWatcher must be called before the first startWatching of an existing
 * path, because that call starts the thread, which calls the watcher.
 */
package com.renrilin.io.filewatcher.drivers;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheFileWatcherDriver implements IFileWatcherDriver, Runnable {

    private static final Logger log = Logger.getLogger(CacheFileWatcherDriver.class.getName());

    /**
     * Default polling period in milliseconds, used as the wait timeout between checks.
     */
    private static final long CHECK_INTERVAL = 2000;
    /**
     * Number of consecutive polls with no change needed before finished() is reported after a
     * burst of changes.
     */
    private static final int MIN_CHANGE_COUNTS_BEFORE_FINISH = 1;

    private FileWatcher fileWatcher;

    /**
     * Created in the constructor but started only by the first startWatching call whose path
     * exists.
     */
    private final transient Thread watcherThread;
    /**
     * Set by stop(); run() tests it before each poll.
     */
    private boolean stop = false;
    /**
     * Keyed by watched file; the polling thread adds and removes entries here as children appear
     * and vanish.
     */
    private HashMap<File, CacheEntry> fileCache = new HashMap<File, CacheEntry>();
    private long checkInterval = CHECK_INTERVAL;
    /**
     * Passed to each CacheEntry created after it is set; existing entries keep the value they were
     * built with.
     */
    private boolean recordLastModified;


    public CacheFileWatcherDriver() {
        // Daemon, so the thread never keeps the JVM alive on its own.
        watcherThread = new Thread(this);
        watcherThread.setDaemon(true);
        watcherThread.setName("FileWatcher");
        watcherThread.setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * A null map leaves the empty default cache in place.
     */
    public CacheFileWatcherDriver(HashMap<File, CacheEntry> fileCache) {
        this();
        if (fileCache != null) {
            this.fileCache = fileCache;
        }
    }

    /**
     * The name always keeps the "FileWatcher-" prefix.
     */
    public void setThreadName(String name) {
        watcherThread.setName("FileWatcher-" + name);
    }

    /**
     * run() reads this at each wait, so a new value applies from the next pause.
     */
    public void setCheckInterval(long checkInterval) {
        this.checkInterval = checkInterval;
    }

    public void setRecordLastModified(boolean recordLastModified) {
        this.recordLastModified = recordLastModified;
    }

    /**
     * The given map is used directly, not copied.
     */
    public void setFileCache(HashMap<File, CacheEntry> fileCache) {
        this.fileCache = fileCache;
    }

    /**
     * Returns the live map, which the polling thread changes while holding this object's lock.
     */
    public HashMap<File, CacheEntry> getFileCache() {
        return fileCache;
    }

    public void setFileWatcher(FileWatcher fileWatcher) {
        this.fileWatcher = fileWatcher;
    }

    /**
     * Start begin watching the specified paths
     *
     * @param paths
     * @throws Exception
     */
    public synchronized void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception {
        // Each path is registered on its own; paths that do not exist are only logged and skipped.
        for (File path : paths) {
            startWatching(path, watchSubDirs);
        }
    }

    /**
     * Start watching for modifications to the specified file.
     *
     * @param path
     */
    public synchronized void startWatching(File path, boolean watchSubDirs) {

        if (path.exists()) {

            // An existing entry is kept, so the watchSubDirs value from the first registration of
            // a path wins. Top-level entries get a null parent folder, so their deletion touches
            // no child list.
            if (!fileCache.containsKey(path)) {
                CacheEntry entry = new CacheEntry(null, path, watchSubDirs, recordLastModified);
                fileCache.put(path, entry);
            }

            // Starts the thread only once. After run() has ended, isAlive is false and
            // Thread.start throws IllegalThreadStateException, so a stopped driver cannot be
            // started again.
            if (!watcherThread.isAlive()) {
                watcherThread.start();
            }

        } else {
            log.fine("Path does not exist - path=" + path);
        }
    }

    /**
     * Not synchronized itself; each stopWatching call takes the lock separately.
     */
    public void stopWatchingAll(Collection<File> paths) {
        for (File path : paths) {
            stopWatching(path);
        }
    }

    /**
     * Stop watching the specified path.
     *
     * @param path
     */
    public synchronized void stopWatching(File path) {
        CacheEntry entry = fileCache.remove(path);

        // Only subtree-watching directories have children in the cache. Their entries are removed
        // recursively, and each child recurses on its own watchSubDirs flag.
        if (entry != null && entry.isDirectory && entry.watchSubDirs) {
            // Iterates over a copy of the child list rather than the entry's own set.
            HashSet<File> fileList = new HashSet<File>(entry.fileList);
            for (File file : fileList) {
                stopWatching(file);
            }
        }
    }

    public synchronized void stop() {
        // Setting the flag, reporting finished() and then calling notify wakes the polling thread
        // from its wait, so it sees stop at once rather than after checkInterval.
        stop = true;
        fileWatcher.finished();
        notify();
    }

    public synchronized void wakeup() {
        // Wakes the polling thread so the next check runs without waiting out checkInterval.
        notify();
    }

    /**
     * Goes through the file watch list, and figures out if any files have changed.
     *
     * @return true if any of the files changed.
     */
    private boolean check() {
        CacheEntry[] entries;

        synchronized (this) {
            // The snapshot lets processChange add and remove map entries while this loop runs.
            entries = fileCache.values().toArray(new CacheEntry[fileCache.size()]);
        }

        boolean fileChanged = false;
        for (int i = 0; i < entries.length; i++) {
            CacheEntry entry = entries[i];

            // File.lastModified returns 0 for a missing file, so a deletion also shows up as a
            // difference. The stored time is updated first, so each change is handled once.
            if (entry.file.lastModified() != entry.modified) {
                entry.modified = entry.file.lastModified();
                // The non-short-circuit |= makes every changed entry get processed, even after one
                // has already reported.
                fileChanged |= processChange(entry);
            }
        }

        return fileChanged;

    }

    /**
     * This method will handle deleted, created and modified files.
     *
     * @param entry
     * @return true if a change was reported to the watcher
     */
    private boolean processChange(CacheEntry entry) {
        boolean fileChanged = false;

        // If the file exists
        if (entry.file.exists()) {
            log.finer("Change noticed=" + entry);

            // If the file is a directory
            if (entry.isDirectory) {
                // And we're watching sub dirs
                if (entry.watchSubDirs) {
                    // A directory without watchSubDirs, or one with no new children, reports
                    // nothing here; edits inside existing children are caught by those children's
                    // own entries. A null listing is skipped.
                    File[] files = entry.file.listFiles();

                    if (files != null) {
                        // New children are found by testing the current listing against a copy of
                        // the known child set; ignored files are never added, so they are tested
                        // again on each later directory change.
                        HashSet<File> fileList = new HashSet<File>(entry.fileList);
                        // Go through the contents of the folder
                        for (int i = 0; i < files.length; i++) {
                            // See if the file is in the cache
                            if (!fileList.contains(files[i]) && !fileWatcher.ignore(files[i])) {
                                // If it isn't, and we haven't ignored it, add it and inform the watcher
                                CacheEntry ce = new CacheEntry(entry.file, files[i], entry.watchSubDirs, recordLastModified);
                                // Recording the timestamp now keeps the next check from also
                                // reporting the new file as modified.
                                ce.modified = files[i].lastModified();
                                synchronized (this) {
                                    // Add the file to the child list.
                                    entry.fileList.add(files[i]);
                                    // Add the file entry.
                                    fileCache.put(files[i], ce);
                                }
                                // notify fileWatcher
                                log.finer("File added: " + files[i]);
                                fileWatcher.fileCreated(files[i]);

                                // If the entry is a dir, we need to add children
                                if (ce.isDirectory) {
                                    // Registers the new directory's own contents, and reports each
                                    // of them as created too.
                                    processChange(ce);
                                }

                                fileChanged = true;
                            }
                        }
                    }
                }
            } else {
                // If it is a file, inform the watcher that is modified
                if (!fileWatcher.ignore(entry.file)) {
                    fileWatcher.fileModified(entry.file);
                    fileChanged = true;
                }
            }
        } else {
            log.finer("File removed: " + entry.file);
            // The file doesn't exist
            synchronized (this) {
                // Removes the entry and unlinks it from its parent's child list. Children of a
                // deleted directory keep their own entries, and each one reports its own deletion
                // when its timestamp reads 0.
                fileCache.remove(entry.file);

                if (entry.parentFolder != null) {
                    CacheEntry ce = fileCache.get(entry.parentFolder);
                    if (ce != null) {
                        ce.fileList.remove(entry.file);
                    }
                }
            }
            // The deletion is reported only after the lock has been released.
            fileWatcher.fileDeleted(entry.file);
            fileChanged = true;
        }

        if (fileChanged) {
            log.finer("Cache size=" + fileCache.size());
        }

        return fileChanged;
    }

    public void run() {
        log.fine("Monitoring thread started");

        // Starting true makes finished() fire after the first quiet poll even when nothing has
        // changed yet.
        boolean hasChanged = true;
        int noChangeCount = 0;

        try {
            while (!stop) {
                boolean fileChanged = check();

                // If a file has changed, fileChanged will be true.  If after MIN_CHANGE_COUNTS:
                //   If for the first time, or nothing has changed, finished() has not been called,  it will be called.
                //   If something has changed, finished() will be called and the noChangeCount will be reset to 0.
                if (fileChanged) {
                    hasChanged = true;
                    noChangeCount = 0;
                } else {
                    noChangeCount++;
                }

                // With the minimum at 1: a poll with changes sets hasChanged and zeroes the count;
                // the next quiet poll raises the count to 1 and calls finished() once; further
                // quiet polls do nothing until another change.
                if (hasChanged && noChangeCount >= MIN_CHANGE_COUNTS_BEFORE_FINISH) {
                    fileWatcher.finished();
                    hasChanged = false;
                }

                synchronized (this) {
                    // wait releases the monitor, so callers can register paths meanwhile; stop()
                    // and wakeup() end the wait early through notify.
                    wait(checkInterval);
                }
            }

            log.finest("Monitoring thread stopped");
        } catch (Exception e) {
            // Any exception, including InterruptedException from wait, is logged and ends the
            // thread for good.
            log.log(Level.SEVERE, "error during run", e);
        }
    }
}
