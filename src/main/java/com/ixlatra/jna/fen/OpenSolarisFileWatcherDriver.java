/*
 * Watches files through a FEN context and forwards what it reports to a FileWatcher by way of two
 * threads: a reader thread that passes events from the context into a bounded queue, and a handler
 * thread that takes them off the queue and delivers them to the watcher. Every start and stop runs
 * under one mutex and moves a small state machine. Starting swaps in a fresh context and reader,
 * and a fresh handler too once a watcher is known. Stopping tears down the reader, the context and
 * then the handler, in that order. Backup paths and recursive unwatching both go through the live
 * context.
 */
package com.ixlatra.jna.fen;

import com.ixlatra.jna.OpenSolarisPlatform;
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

public class OpenSolarisFileWatcherDriver implements IFileWatcherDriver, IBackupPathsListener {

    /**
     * STARTING and STOPPING are only set while stateChangeMutex is held. Other threads can see
     * them only if a transition fails partway through.
     */
    public static enum State {
        UNKNOWN, STARTING, RUNNING, STOPPING, STOPPED
    }

    private static final Logger log = Logger.getLogger(OpenSolarisFileWatcherDriver.class.getName());
    /**
     * Used only to detect symlinks, so a traversal does not follow them.
     */
    private final OpenSolarisPlatform platform = PlatformFactory.getOpenSolarisPlatform();

    /**
     * The FEN context that files are watched through.
     */
    private FenContext context = new FenContext();
    /**
     * Size of the queue between FenReaderThread and FenHandlerThread.
     */
    private final int queueSize = 100;
    /**
     * The queue between FenReaderThread and FenHandlerThread.
     */
    private final BlockingQueue<FenEvent> queue = new LinkedBlockingQueue<FenEvent>(queueSize);
    /**
     * Our file watcher that will be notified of changes.
     */
    private FileWatcher watcher;
    /**
     * Our thread that continually reads info from the FEN context.
     */
    private FenReaderThread reader;
    /**
     * Our thread that moves data from the queue to the file watcher.
     */
    private FenHandlerThread handler;

    /**
     * Our current state.
     */
    private State state = State.UNKNOWN;
    /**
     * An object upon which state transitions will synchronize.
     */
    private Object stateChangeMutex = new Object();

    /**
     * Whether traversal of the file system is allowed. False stops a running
     * traversal immediately.
     */
    private final AtomicBoolean traverse = new AtomicBoolean(false);

    /**
     * Set by addBackupDirectory and cleared by stop(). addBackupFile leaves it unchanged.
     */
    private boolean hasPaths;

    /**
     * Create the driver and start the filesystem monitor.
     */
    public OpenSolarisFileWatcherDriver() throws FenException {
        // The driver runs from construction onward, so the reader can fill the queue (at most 100
        // events) before any watcher or handler exists.
        try {
            driverStart();
        } catch (IOException ioe) {
            throw new FenException("Exception creating OpenSolarisFileWatcherDriver", ioe);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.renrilin.io.filewatcher.IFileWatcherDriver#setFileWatcher(com.renrilin.io
     * .filewatcher.FileWatcher)
     */
    public void setFileWatcher(FileWatcher fileWatcher) {
        // The old handler gets up to one second to end. The new one is then bound to the queue and
        // whichever context is current, whatever the driver state.
        synchronized (stateChangeMutex) {
            if (handler != null && handler.isRunning()) {
                try {
                    handler.kill();
                    handler.join(1000);
                } catch (InterruptedException ie) {
                    log.log(Level.INFO, "Interrupted while waiting for handler thread to die", ie);
                }
            }
            this.watcher = fileWatcher;
            this.handler = new FenHandlerThread(queue, watcher, context);
            this.handler.start();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.renrilin.io.filewatcher.IFileWatcherDriver#startWatching(java.util.
     * Collection)
     */
    public void startWatching(Collection<File> roots, boolean init) throws Exception {
        // Only ensures the driver is running. If it is already starting or running, driverStart
        // returns at once.
        driverStart();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.renrilin.io.filewatcher.IFileWatcherDriver#startWatching(java.io.File)
     */
    public void startWatching(File file, boolean init) throws Exception {
        driverStart();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.io.filewatcher.IFileWatcherDriver#stop()
     */
    public void stop() {
        synchronized (stateChangeMutex) {
            if (state == State.STOPPING) {
                log.info("Driver already stopping, exiting");
                return;
            } else if (state == State.STOPPED) {
                log.info("Driver is already stopped");
                return;
            }
            // Because the whole teardown runs under the mutex, a driverStart call made meanwhile
            // waits, and then sees STOPPED and restarts.
            state = State.STOPPING;
            // Cleared first, so a depthFirstTraversal in another thread returns at its next
            // recursive step instead of touching a context being stopped.
            traverse.set(false);
            if (reader != null && reader.isRunning()) {
                try {
                    reader.kill();
                    // The reader gets up to five seconds to end. The context is stopped below
                    // whether or not it has ended.
                    reader.join(5000);
                    if (reader.isAlive()) {
                        log.info("Reader thread still alive");
                    } else {
                        log.info("Reader thread has been terminated");
                    }
                } catch (InterruptedException ie) {
                    log.log(Level.INFO, "Interrupted while waiting for reader thread to die", ie);
                }
            }
            try {
                context.stop();
            } catch (FenException fe) {
                log.log(Level.INFO, "Exception closing FenContext", fe);
            }
            if (handler != null && handler.isRunning()) {
                try {
                    handler.kill();
                    handler.join(1000);
                    if (handler.isAlive()) {
                        log.info("Handler thread still alive");
                    } else {
                        log.info("Handler thread has been terminated");
                    }
                } catch (InterruptedException ie) {
                    log.log(Level.INFO, "Interrupted while waiting for handler thread to die", ie);
                }
            }
            // The watcher is told the driver has finished, after the handler has been asked to
            // stop.
            watcher.finished();
            hasPaths = false;
            state = State.STOPPED;
        }
    }

    /* (non-Javadoc)
     * @see com.renrilin.io.filewatcher.IFileWatcherDriver#wakeup()
     */
    @Override
    public synchronized void wakeup() {
        // Not used here.
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.renrilin.io.filewatcher.IFileWatcherDriver#stopWatchingAll(java.util.
     * Collection)
     */
    public void stopWatchingAll(Collection<File> roots) {
        // stopWatching logs a FenException itself, so one failing root does not prevent the
        // remaining roots from being unwatched.
        for (File root : roots) {
            stopWatching(root);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.renrilin.io.filewatcher.IFileWatcherDriver#stopWatching(java.io.File)
     */
    public void stopWatching(File root) {
        // A file that is not a directory is ignored. A directory has its whole subtree of
        // directories unwatched. This happens only while traversal is enabled, that is, while the
        // driver is running.
        if (root.isDirectory()) {
            try {
                depthFirstTraversal(root, false);
            } catch (FenException fe) {
                log.log(Level.WARNING, "Exception while traversing filesystem", fe);
            }
        } else {
            log.info("stopWatching invoked on non-directory, ignoring");
        }
    }

    /**
     * Watches the directory and its direct children, files and subdirectories alike, but nothing
     * deeper. If listFiles returns null, only the directory itself is watched.
     */
    public void addBackupDirectory(File dir) throws Exception {
        driverStart();
        context.watch(dir);
        File children[] = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                context.watch(child);
            }
        }
        hasPaths = true;
    }

    /**
     * Unlike addBackupDirectory, this does not set hasPaths.
     */
    public void addBackupFile(File file) throws Exception {
        driverStart();
        context.watch(file);
    }

    public boolean hasBackupPaths() {
        return hasPaths;
    }

    /**
     * Tell the context to monitor or stop monitoring a directory and its
     * children.
     * 
     * @param root
     *            The starting directory.
     * @param watch
     *            When <code>true</code> the directories will be watched. When
     *            <code>false</code> the directories will no longer be watched.
     * @throws FenException
     */
    private void depthFirstTraversal(File root, boolean watch) throws FenException {
        // Works in post-order, so every subdirectory is handled before its parent. For /a
        // containing /a/b, /a/b is watched or unwatched first and then /a. Only directories are
        // recursed into and passed to the context. A watcher must already be set, because its
        // ignore list is consulted.
        if (!traverse.get()) {
            log.info("File system traversal has been disabled, stopping");
            return;
        }
        if (root == null) {
            log.info("Attempt to traverse over null File object, ignoring");
            return;
        }
        // Skipping symlinks keeps a link that points back up the tree from causing endless
        // recursion.
        if (platform.isSymlink(root)) {
            log.info("File " + root.getAbsolutePath() + " is symlink, ignoring");
            return;
        }
        if (!root.canRead()) {
            log.info("Do not have read permissions for file " + root.getAbsolutePath() + ", ignoring");
            return;
        }
        if (watcher.ignore(root)) {
            log.info("File " + root.getAbsolutePath() + " is in exclusions list, ignoring");
            return;
        }
        // If the listing fails, the directory's subdirectories and the directory itself are all
        // skipped.
        File listing[] = root.listFiles();
        if (listing == null) {
            log.info("Attempt to get children for file " + root.getAbsolutePath() + " failed, ignoring");
            return;
        }
        for (File f : listing) {
            if (f.isDirectory()) {
                depthFirstTraversal(f, watch);
            }
        }
        if (watch) {
            context.watch(root);
        } else {
            context.unwatch(root);
        }
    }

    /**
     * Verify that the component threads are running.
     * 
     * @throws IOException
     *             If the context is not able to be started.
     */
    private void driverStart() throws IOException {
        // Returns early when the driver is starting or running. Otherwise, coming from UNKNOWN or
        // STOPPED, it rebuilds the context, the reader and, if a watcher is known, the handler.
        synchronized (stateChangeMutex) {
            if (state == State.STARTING) {
                log.finer("Driver already starting, exiting");
                return;
            } else if (state == State.RUNNING) {
                log.finer("Driver is already running; stop driver before restarting");
                return;
            }
            state = State.STARTING;
            if (reader != null && reader.isRunning()) {
                try {
                    reader.kill();
                    reader.join(1000);
                } catch (InterruptedException ie) {
                    log.log(Level.INFO, "Interrupted while waiting for reader thread to die", ie);
                }
            }
            if (context != null && context.isRunning()) {
                try {
                    context.stop();
                } catch (FenException fe) {
                    log.log(Level.INFO, "Exception closing FenContext", fe);
                }
            }
            // Clears events left over from the old context so they are not delivered alongside
            // events from the new one.
            queue.clear();
            context = new FenContext();
            try {
                context.start();
            } catch (FenException fe) {
                // Only the message of the FenException is carried into the IOException; the
                // exception itself is not attached as the cause.
                throw new IOException("Exception starting new FenContext: " + fe.getMessage());
            }
            reader = new FenReaderThread(queue, context);
            reader.start();
            // With no watcher yet, no handler is created here. setFileWatcher creates it later.
            if (watcher != null) {
                // A handler started by setFileWatcher since stop() still holds the old context.
                if (handler != null) {
                    // The old handler is killed without waiting for it to end.
                    handler.kill();
                }
                handler = new FenHandlerThread(queue, watcher, context);
                handler.start();
            }
            // Traversal is re-enabled only after the new context and threads exist, and just
            // before the driver reports RUNNING.
            traverse.set(true);
            state = State.RUNNING;
        }
    }
}
