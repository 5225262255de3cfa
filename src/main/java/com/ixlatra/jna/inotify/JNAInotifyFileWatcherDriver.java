/*
 * Watches directories for changes through Linux inotify. The constructor checks that the platform
 * is supported, then starts an InotifyManager and a ReaderThread that moves kernel events into a
 * bounded queue. A HandlerThread, created by setFileWatcher, drains that queue into the
 * FileWatcher. Directories are added one at a time through addBackupDirectory and removed by
 * stopWatching, which walks the tree unwatching each directory. startedFlag makes driverStart run
 * only once, and traversalFlag lets stop abort a walk in progress. setFileWatcher must be called
 * before any path is added, because adding and walking both consult the watcher's ignore rules.
 */
package com.ixlatra.jna.inotify;

import com.ixlatra.jna.LinuxPlatform;
import com.ixlatra.jna.PlatformFactory;
import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IBackupPathsListener;
import com.renrilin.io.filewatcher.IFileWatcherDriver;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JNAInotifyFileWatcherDriver implements IFileWatcherDriver, IBackupPathsListener {

    private final static Logger log = Logger.getLogger(JNAInotifyFileWatcherDriver.class.getName());
    /**
     * This manager is shared by this class, the reader thread and the handler thread, so a restart
     * or stop here affects all three.
     */
    private final InotifyManager manager = new InotifyManager();
    private final LinuxPlatform platform = PlatformFactory.getLinuxPlatform();
    private ReaderThread reader;
    private HandlerThread handler;
    /**
     * Hands events from the reader (producer) to the handler (consumer). Capacity is queueSize,
     * 100 events, and the same instance is kept across handler and reader restarts.
     */
    private final BlockingQueue<JNAInotifyEvent> queue;
    private final int queueSize = 100;
    private FileWatcher watcher;
    /**
     * True while the manager and reader are running. driverStart returns early when it is set, and
     * stop clears it so a later driverStart can start again.
     */
    private final AtomicBoolean startedFlag = new AtomicBoolean(false);
    /**
     * Cleared by stop and checked at every level of depthFirstTraversal, so a walk already in
     * progress stops descending.
     */
    private final AtomicBoolean traversalFlag = new AtomicBoolean(false);
    /**
     * Set by addBackupDirectory, cleared by stopWatching and stop, and reported through
     * hasBackupPaths.
     */
    private boolean hasPaths;

    /**
     * Throws before allocating the queue if the manager rejects the glibc or kernel version; the
     * message carries both versions. No handler exists until setFileWatcher is called, so events
     * only accumulate in the queue until then.
     */
    public JNAInotifyFileWatcherDriver() throws IOException {
        if (!manager.isSupportedPlatform()) {
            throw new IOException("Platform is not supported, glibc: " + manager.getGlibcVersion() + ", kernel: " +
                                  manager.getKernelVersion());
        }
        queue = new LinkedBlockingQueue<JNAInotifyEvent>(queueSize);
        driverStart();
        startedFlag.set(true);
    }

    /**
     * Replaces any running handler. It waits at most one second for the old handler to exit, then
     * starts a new one on the same queue and manager with the new watcher.
     */
    public synchronized void setFileWatcher(FileWatcher w) {
        watcher = w;
        try {
            if (handler != null) {
                handler.kill();
                handler.join(1000);
            }
            log.info("Starting handler thread, FileWatcher class: " + w.getClass().getName());
            handler = new HandlerThread(queue, manager, watcher);
            handler.start();
        } catch (InterruptedException ie) {
            log.log(Level.WARNING, "Exception while restarting handler thread", ie);
        }
    }

    /**
     * Only makes sure the manager and reader are running; the collection and recursive flag are
     * not used.
     */
    public synchronized void startWatching(Collection<File> c, boolean recursive) throws Exception {
        driverStart();
    }

    public synchronized void startWatching(File f, boolean recursive) throws Exception {
        driverStart();
    }

    @SuppressWarnings("deprecation")
    public synchronized void stop() {
        if (!startedFlag.get()) {
            return;
        }
        traversalFlag.set(false);
        if (reader != null) {
            try {
                reader.kill();
                reader.join(1000);
                reader = null;
            } catch (InterruptedException ie) {
                log.log(Level.INFO, "Interrupted while waiting for reader thread to die", ie);
            }
        }
        if (handler != null) {
            try {
                handler.kill();
                handler.join(1000);
                handler = null;
            } catch (InterruptedException ie) {
                log.log(Level.INFO, "Interrupted while waiting for handler thread to die", ie);
            }
        }
        log.info("All threads dead");
        // The manager is stopped only after both threads have been asked to exit, so neither is
        // left using it mid-call.
        manager.stop();
        watcher.finished();
        startedFlag.set(false);
        hasPaths = false;
    }

    public synchronized void wakeup() {
        // no-op
    }

    @SuppressWarnings("deprecation")
    public synchronized void stopWatchingAll(Collection<File> c) {
        try {
            reader.kill();
            reader.join(1000);
            reader = null;
        } catch (InterruptedException ie) {
            log.log(Level.INFO, "Interrupted while waiting for reader thread to die", ie);
        }
        try {
            manager.restart();
        } catch (IOException ioe) {
            log.log(Level.INFO, "IOException while waiting for InotifyManager to restart", ioe);
        }
        // If the join above was interrupted, reader is still set and no second reader is started.
        if (reader == null) {
            log.info("Starting reader thread");
            reader = new ReaderThread(queue, manager);
            reader.start();
        }
    }

    /**
     * Only directories are handled; the whole subtree is unwatched, with the same symlink,
     * permission and exclusion checks as watching. hasPaths is cleared even when the argument is
     * not a directory.
     */
    public void stopWatching(File f) {
        if (f.isDirectory()) {
            depthFirstTraversal(f, false);
        } else {
            log.info("stopWatching invoked on non-directory, ignoring");
        }
        hasPaths = false;
    }

    public boolean hasBackupPaths() {
        return hasPaths;
    }

    public void addBackupFile(File f) throws Exception {
        // no-op
    }

    /**
     * IBackupPathsListener implementation. Start watching a newly added backup directory.
     */
    public void addBackupDirectory(File f) throws Exception {
        driverStart();
        driverStartWatching(f, false);
        hasPaths = true;
    }

    /**
     * Post-order walk: for a/b/c, the order is c, then b, then a. Only subdirectories are recursed
     * into, so plain files are never passed to watch or unwatch. The watch flag selects between
     * manager.watch and manager.unwatch.
     */
    private void depthFirstTraversal(File f, boolean watch) {
        if (!traversalFlag.get()) {
            log.info("File system traversal has been disabled, stopping");
            return;
        }
        if (f == null) {
            log.info("Attempt to traverse over null File object, ignoring");
            return;
        }
        // Symlinked directories are skipped, so links are not followed and a link pointing back to
        // an ancestor cannot make the walk loop.
        if (platform.isSymlink(f)) {
            log.info("File " + f.getAbsolutePath() + " is symlink, ignoring");
            return;
        }
        if (!f.canRead()) {
            log.info("Do not have read permissions for file " + f.getAbsolutePath() + ", ignoring");
            return;
        }
        if (watcher.ignore(f)) {
            log.info("File " + f.getAbsolutePath() + " is in exclusions list, ignoring");
            return;
        }
        // listFiles returns null on an I/O error or for a non-directory, and such a node is
        // skipped entirely, including its own watch or unwatch.
        File[] list = f.listFiles();
        if (list == null) {
            log.info("Attempt to get children for file " + f.getAbsolutePath() + " failed, ignoring");
            return;
        }
        for (File i : list) {
            if (i.isDirectory()) {
                depthFirstTraversal(i, watch);
            }
        }
        if (watch) {
            manager.watch(f);
        } else {
            manager.unwatch(f);
        }
    }

    public int getWatchCount() {
        return manager.getWatchCount();
    }

    /**
     * Excluded paths are dropped before anything is registered. A non-recursive call, or a
     * non-directory, registers a single watch on f itself.
     */
    private void driverStartWatching(File f, boolean recursive) throws Exception {
        if (watcher.ignore(f)) {
            log.info("driverStartWatching invoked on ignored path " + f.getAbsolutePath() + ", ignoring");
            return;
        }
        if (recursive && f.isDirectory()) {
            depthFirstTraversal(f, true);
        } else {
            manager.watch(f);
        }
    }

    /**
     * Does nothing once started. A manager that is already running is reused, and any failure to
     * start it is rethrown as an IOException whose message carries the cause. A reader is created
     * only if none exists.
     */
    private void driverStart() throws IOException {
        if (startedFlag.get()) {
            return;
        }
        try {
            if (!manager.isStarted()) {
                manager.start();
            }
        } catch (Exception e) {
            throw new IOException("Unable to start InotifyManager - " + e);
        }
        if (reader == null) {
            log.info("Starting reader thread");
            reader = new ReaderThread(queue, manager);
            reader.start();
        }
        traversalFlag.set(true);
        startedFlag.set(true);
    }
}
