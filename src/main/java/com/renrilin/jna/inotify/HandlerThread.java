/*
 * Takes inotify events off a blocking queue, turns each watch descriptor and name into a file
 * through the InotifyManager, and passes it to the FileWatcher as a create, modify or delete
 * callback. Directories that are created or moved in get a new watch, and deleted or moved-out
 * directories lose theirs, so the watch set follows the tree. The loop stops only after kill
 * clears the running flag and interrupts the blocking take.
 */
package com.renrilin.jna.inotify;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.jna.inotify.JNAInotifyEvent.Type;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class HandlerThread extends Thread {

    private static final Logger log = LoggerFactory.getLogger(HandlerThread.class);

    private final BlockingQueue<JNAInotifyEvent> queue;
    private final FileWatcher watcher;
    private final InotifyManager manager;
    /**
     * Set once in the constructor; when true, DELETE_SELF events go to fileSelfDeleted instead of
     * fileDeleted.
     */
    private boolean extended = false;

    private volatile boolean running = true;

    /**
     * Shared by all instances, so each thread gets its own name suffix: inot-hand-1, then
     * inot-hand-2, and so on.
     */
    private static final AtomicInteger threadId = new AtomicInteger(1);


    public HandlerThread(BlockingQueue<JNAInotifyEvent> queue, InotifyManager manager, FileWatcher watcher) {
        super("inot-hand-" + threadId.getAndIncrement());
        this.queue = queue;
        this.manager = manager;
        this.watcher = watcher;
        this.extended = (watcher instanceof ExtendedFileWatcher);
    }


    @Override
    public void run() {

        log.info("Handler thread started");

        while (running) {

            try {

                // Blocks until an event arrives; an interrupt from kill lands in the catch below
                // and the loop checks running again.
                final JNAInotifyEvent event = queue.take();
                final File f = getFile(event);

                // null values occur when the event queue out-runs the handler queue and the receiving thread free's the
                // map entry before the event gets handled.
                if (f == null) {
                    continue;
                }
                String path = f.getAbsolutePath();
                // A path that no longer exists reports false here, so delete callbacks get dir
                // false; unwatch relies on the event mask's directory bit instead.
                boolean dir = f.isDirectory();

                if (event.getType() == Type.CREATE) {
                    watcher.fileCreated(path, dir);
                    if (f.isDirectory()) {
                        manager.watch(f);
                    }

                } else if (event.getType() == Type.MODIFY) {
                    watcher.fileModified(path, dir);

                } else if (event.getType() == Type.DELETE) {
                    watcher.fileDeleted(path, dir);
                    // Only unwatches when the event mask carries the directory bit.
                    manager.unwatch(f, event);

                } else if (event.getType() == Type.DELETE_SELF) {
                    if (extended) {
                        ((ExtendedFileWatcher) watcher).fileSelfDeleted(path, dir);
                    } else {
                        watcher.fileDeleted(path, dir);
                    }
                    manager.unwatch(f, event);

                } else if (event.getType() == Type.MOVED_FROM) {
                    // Moves are not paired by cookie: MOVED_FROM is reported as a delete and
                    // MOVED_TO as a create.
                    watcher.fileDeleted(path, dir);
                    manager.unwatch(f, event);

                } else if (event.getType() == Type.MOVED_TO) {
                    watcher.fileCreated(path, dir);
                    if (f.isDirectory()) {
                        manager.watch(f);
                    }

                } else if (event.getType() == Type.ATTRIB) {
                    watcher.fileModified(path, dir);
                }

            } catch (InterruptedException ie) {
                log.info("Interruption while waiting on inotify event queue");
            }
        }
    }


    public void kill() {
        log.info("Handler thread killed");
        // The flag is cleared before the interrupt so that when take throws, the loop sees false
        // and exits.
        running = false;
        this.interrupt();
    }


    /**
     * Gives null once the descriptor has left the manager's map; otherwise it joins the event name
     * to the watched directory, e.g. /tmp/a plus name b gives /tmp/a/b.
     */
    private File getFile(JNAInotifyEvent event) {
        File f = manager.getFile(event.wd);
        if (f == null) {
            return null;
        }
        return event.name != null ? new File(f, event.name) : f;
    }


    public boolean isRunning() {
        return running;
    }

}
