/*
 * Polls Spotlight from one daemon thread, created by the first startWatching call given a real
 * directory, and reports changed items to the FileWatcher as modifications. The watched map,
 * interval, wake flag and thread reference are shared under this object's monitor. The worker
 * copies the map under the lock and runs the slow mdfind queries outside it. stop() ends the
 * worker by clearing the thread reference, which the worker compares with itself; a later
 * startWatching then starts a fresh thread.
 */
package com.renrilin.os.mac.spotlight;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asks Spotlight, every check interval, which items under the watched directories changed since
 * the last check, and tells the FileWatcher of each as modified. Spotlight does not report
 * deletions.
 */
public class SpotlightFileWatcherDriver implements IFileWatcherDriver {
    private static final Logger log = Logger.getLogger(SpotlightFileWatcherDriver.class.getName());

    /** Extra seconds looked back on each check so changes near its edge are not missed. */
    private static final long OVERLAP_SECONDS = 1;

    private FileWatcher fileWatcher;
    private long checkInterval = 10000L;

    /** Watched directory mapped to whether its subdirectories are watched too. */
    private final Map<File, Boolean> paths = new HashMap<File, Boolean>();

    private Thread thread;
    /**
     * Set by wakeup() to force an immediate check and cleared when that check starts, so several
     * wakeups before then give one check.
     */
    private boolean checkNow;

    public void setFileWatcher(FileWatcher fileWatcher) {
        this.fileWatcher = fileWatcher;
    }

    /** Milliseconds between checks. */
    public synchronized void setCheckInterval(long checkInterval) {
        this.checkInterval = checkInterval;
        notifyAll();
    }

    public synchronized void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception {
        for (File path : paths) {
            startWatching(path, watchSubDirs);
        }
    }

    public synchronized void startWatching(File path, boolean watchSubDirs) throws Exception {
        if (!path.isDirectory()) {
            log.fine("Path is not a directory...not watching - path=" + path);
            return;
        }
        paths.put(path, watchSubDirs);
        if (thread == null) {
            thread = new Thread("SpotlightFileWatcher") {
                public void run() {
                    // The worker receives its own Thread so it can exit once thread no longer
                    // refers to it, even if a newer worker has been started.
                    check(this);
                }
            };
            thread.setDaemon(true);
            thread.start();
        }
    }

    public synchronized void stopWatchingAll(Collection<File> paths) {
        for (File path : paths) {
            stopWatching(path);
        }
    }

    public synchronized void stopWatching(File path) {
        paths.remove(path);
    }

    public void stop() {
        synchronized (this) {
            paths.clear();
            thread = null;
            notifyAll();
        }
        // Called outside the lock, after the worker has been told to stop but possibly before it
        // has exited.
        fileWatcher.finished();
    }

    public synchronized void wakeup() {
        checkNow = true;
        notifyAll();
    }

    private void check(Thread self) {
        long last = System.currentTimeMillis();
        while (true) {
            Map<File, Boolean> watched;
            synchronized (this) {
                long wait = checkInterval;
                // Looping guards against early or unrelated wakeups, and an interval change is
                // picked up through notifyAll.
                while (thread == self && !checkNow && wait > 0) {
                    try {
                        wait(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // Waits only for what remains since the last check: with last = 1000, interval
                    // 10000 and a wakeup at 4000, it waits 7000 ms more.
                    wait = last + checkInterval - System.currentTimeMillis();
                }
                if (thread != self) {
                    return;
                }
                checkNow = false;
                watched = new HashMap<File, Boolean>(paths);
            }
            long now = System.currentTimeMillis();
            // The window is the time since the previous check, rounded up to whole seconds, plus
            // the overlap. For example, 10.2 s elapsed gives ceil(10.2) + 1 = 12 seconds, so an
            // item near the edge can be reported by two checks.
            long seconds = (long) Math.ceil((now - last) / 1000.0) + OVERLAP_SECONDS;
            for (Map.Entry<File, Boolean> entry : watched.entrySet()) {
                report(entry.getKey(), entry.getValue(), seconds);
            }
            // last is taken from before the queries ran, so a change made during a slow query
            // falls inside the next window.
            last = now;
        }
    }

    private void report(File dir, boolean subDirs, long seconds) {
        List<File> changed;
        try {
            changed = Spotlight.getInstance().findChanged(dir, seconds);
        } catch (Exception e) {
            log.log(Level.WARNING, "Spotlight query failed for " + dir + ", " + e);
            return;
        }
        List<File> files = new ArrayList<File>();
        for (File file : changed) {
            // mdfind -onlyin matches anywhere beneath dir, so without subdirectory watching only
            // direct children are kept.
            if (subDirs || dir.equals(file.getParentFile())) {
                files.add(file);
            }
        }
        for (File file : files) {
            if (!fileWatcher.ignore(file)) {
                fileWatcher.fileModified(file);
            } else if (log.isLoggable(Level.FINEST)) {
                log.finest("SpotlightFileWatcher: Ignored " + file);
            }
        }
    }
}
