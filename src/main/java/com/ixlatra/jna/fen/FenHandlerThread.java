package com.ixlatra.jna.fen;

import com.ixlatra.jna.libc.OpenSolarisLibc.FileEvent;
import com.renrilin.io.filewatcher.FileWatcher;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a thread that allows us to arrange FenEvents into the order required by the FileWatcher
 */
public class FenHandlerThread extends Thread {
    /**
     * Consumer of the queue fed by FenReaderThread. The branches are tested in a fixed order and
     * only the first matching bit is acted on. An event carrying both FILE_MODIFIED and
     * FILE_DELETE is reported as a deletion only.
     */
    private static final Logger log = Logger.getLogger(FenHandlerThread.class.getName());

    private final BlockingQueue<FenEvent> queue;
    private final FileWatcher watcher;
    private final FenContext context;
    private volatile boolean running = true;

    public FenHandlerThread(BlockingQueue<FenEvent> queue, FileWatcher watcher, FenContext context) {
        this.queue = queue;
        this.watcher = watcher;
        this.context = context;
    }

    @Override
    public void run() {
        // Runs until kill(). The interrupt wakes take(), and the loop then rechecks running.
        while (running) {
            try {
                // Blocks until the reader thread queues an event.
                FenEvent event = queue.take();

                log.finer("Event taken from queue: " + event.toString());

                File eventFile = new File(event.getPath());

                if (event.containsEvent(FileEvent.FILE_MODIFIED)
                        && !event.containsEvent(FileEvent.FILE_DELETE)) {
                    if (event.isDirectory()) {
                        // A modified directory is unexpected, ignore it
                        log.info("Unexpected FILE_MODIFIED event on directory, ignoring.  Path: "
                                + " " + event.getPath());
                        continue;
                    }

                    watcher.fileModified(eventFile);
                } else if (event.containsEvent(FileEvent.FILE_DELETE)) {
                    watcher.fileDeleted(eventFile);

                    // We don't get deletes recursively for an entire directory...
                    try {
                        // The watcher has already been told of the delete, so a failed unwatch is
                        // only logged.
                        context.unwatch(eventFile);
                    } catch (FenException fe) {
                        log.log(Level.WARNING,
                                "Exception removing watch for file, watcher was not notified.  Path: "
                                        + eventFile.getAbsolutePath(), fe);
                    }
                } else if (event.containsEvent(FileEvent.FILE_ATTRIB)) {
                    if (!event.isDirectory()) {
                        log.info("Unexpected FILE_ATTRIB event on file, ignoring.  Path: " + " " + event.getPath());
                        continue;
                    }

                    // We don't seem to get get creates (or anything else) notifications for
                    // files within a directory so add watches if no existing watch
                    File[] children = eventFile.listFiles();
                    // listFiles gives null when the directory is gone or unreadable. The event is
                    // then dropped.
                    if (children == null) {
                        continue;
                    }
                    for (File file : children) {
                        // Only children without a watch are reported, so an attribute change on
                        // the directory does not report its existing children again.
                        if (!context.containsWatch(file)) {
                            try {
                                log.info("Adding watch for " + file.getAbsolutePath() + ", child of "
                                        + eventFile.getAbsolutePath());
                                // watch runs before fileCreated. If watch throws, the watcher is
                                // not told about that child.
                                context.watch(file);
                                watcher.fileCreated(file);
                            } catch (FenException fe) {
                                log.log(Level.WARNING,
                                        "Exception creating watch for file, watcher was not notified.  Path: "
                                                + file.getAbsolutePath(), fe);
                            }
                        }
                    }
                } else if (event.containsEvent(FileEvent.FILE_RENAME_FROM)) {
                    // This is actually a source rename/move path...
                    watcher.fileDeleted(eventFile);

                    // We don't get FILE_DELETE for moved/renamed directories, dissociate will have
                    // succesfully been called on files in the dir already.  We can re-register for the
                    // same name in all cases.
                    try {
                        context.unwatch(eventFile);
                    } catch (FenException fe) {
                        log.log(Level.WARNING,
                                "Exception removing watch for file, watcher was not notified.  Path: "
                                        + eventFile.getAbsolutePath(), fe);
                    }
                } else if (event.containsEvent(FileEvent.FILE_RENAME_TO)) {
                    // This is actually a destination path...don't think we'll have a file watch already
                    // (dissociated after FILE_RENAME_FROM and can't re-watch) but no harm in having the
                    // guard
                    watcher.fileCreated(eventFile);
                    // Report first, then watch. A failed watch leaves the creation reported but
                    // unwatched.
                    if (!context.containsWatch(eventFile)) {
                        try {
                            context.watch(eventFile);
                        } catch (FenException fe) {
                            log.log(Level.WARNING,
                                    "Exception creating watch for file, watcher was not notified.  Path: "
                                            + eventFile.getAbsolutePath(), fe);
                        }
                    }
                }
            } catch (InterruptedException ie) {
                // Logged only. The loop exits only when running is false.
                log.info("Interruption while waiting on event queue");
            }
        }
    }

    /**
     * Clears the flag, then interrupts, so a thread blocked in take() exits promptly.
     */
    public void kill() {
        log.info("Handler thread killed");
        // Not sure but...hopefully the volatile is enough of a write barrier
        running = false;
        interrupt();
    }

    public boolean isRunning() {
        return running;
    }
}
