package com.ixlatra.jna.inotify;

import com.renrilin.io.filewatcher.FileWatcher;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Logger;

/**
 * Thread that processes JNAInotifyEvents from a blocking queue, updating the
 * manager's watches and calling the registered listener.
 */
public class HandlerThread extends Thread {

    private static final Logger log = Logger.getLogger(HandlerThread.class.getName());

    private final BlockingQueue<JNAInotifyEvent> queue;
    private final FileWatcher watcher;
    private final InotifyManager manager;
    private boolean extended = false;
    private boolean running = true;

    /**
     * Whether self-deletes go to fileSelfDeleted is fixed here, once per thread.
     */
    public HandlerThread(BlockingQueue<JNAInotifyEvent> queue, InotifyManager manager, FileWatcher watcher) {
        super();
        this.queue = queue;
        this.manager = manager;
        this.watcher = watcher;
        extended = (watcher instanceof ExtendedFileWatcher);
    }

    /* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        log.info("Handler thread started");
        // The running flag is only rechecked between events. kill() also interrupts, which wakes a
        // blocked take() so the loop can exit.
        while (running) {
            try {
                JNAInotifyEvent event = queue.take();
                File f = getFile(event);
                // Events whose wd is no longer in the manager's map are dropped here. Events whose
                // type is null match no branch below and are dropped too.
                if (f == null) {
                    // no file location found, ignore
                } else if (event.getType() == JNAInotifyEvent.Type.CREATE) {
                    watcher.fileCreated(f);
                    // New subdirectories get their own watch so that events inside them are
                    // reported. Excluded directories are reported but not watched.
                    if (f.isDirectory() && !watcher.ignore(f)) {
                        manager.watch(f);
                    }
                } else if (event.getType() == JNAInotifyEvent.Type.MODIFY) {
                    watcher.fileModified(f);
                } else if (event.getType() == JNAInotifyEvent.Type.DELETE) {
                    watcher.fileDeleted(f);
                    // Acts only when the event carries IN_ISDIR, so deleting a plain file leaves
                    // the map unchanged.
                    manager.unwatch(f, event);
                } else if (event.getType() == JNAInotifyEvent.Type.DELETE_SELF) {
                    if (extended) { // special handling for directories deleting themselves
                        ((ExtendedFileWatcher)watcher).fileSelfDeleted(f);
                    } else { // all other files
                        watcher.fileDeleted(f);
                    }
                    manager.unwatch(f, event);
                } else if (event.getType() == JNAInotifyEvent.Type.MOVED_FROM) {
                    // A move is reported as delete plus create. The cookie that pairs MOVED_FROM
                    // with MOVED_TO is not used.
                    watcher.fileDeleted(f);
                    manager.unwatch(f, event);
                } else if (event.getType() == JNAInotifyEvent.Type.MOVED_TO) {
                    watcher.fileCreated(f);
                    if (f.isDirectory() && !watcher.ignore(f)) {
                        manager.watch(f);
                    }
                }
            } catch (InterruptedException ie) {
                log.info("Interruption while waiting on inotify event queue");
            }
        }
    }

    /**
     * Kills the thread.
     */
    public void kill() {
        log.info("Handler thread killed");
        running = false;
        this.interrupt();
    }

    /**
     * Gets the File object associated with an event. If the event name is null
     * the watched directory itself is returned. Otherwise the named entry
     * within the watched directory is returned.
     * 
     * @param event
     *            The Inotify event to consider.
     * @return The corresponding File object, or null if the watch descriptor is unknown.
     */
    private File getFile(JNAInotifyEvent event) {
        File f = manager.getFile(event.wd);
        if (f == null) {
            return null;
        }
        // A null name means the event concerns the watched directory itself, as with DELETE_SELF.
        return event.name != null ? new File(f, event.name) : f;
    }

    /**
     * Check to see if the Thread is running or should be.
     * 
     * @return true if the Thread should be running; false if stop procedures
     *         have been initialized already.
     */
    public boolean isRunning() {
        return running;
    }
}
