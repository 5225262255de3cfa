/*
 * Polls ext3 mount points from /proc/mounts every delay milliseconds and notifies listeners when a
 * mount's percentage used is above their threshold. run loops on the caller's thread until stop
 * clears the flag. Listeners are keyed by the mount-point string and held in threshold-ordered
 * sets guarded by the map's lock. Notifications repeat on every poll for as long as usage stays
 * above a threshold.
 */
package com.renrilin.os.linux.fsmonitor;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import jtux.UFile;

public class FileSystemUsageMonitor implements Runnable {
    private static final Logger log = Logger.getLogger(FileSystemUsageMonitor.class.getName());

    private Map<String,Set<ListenerEntry>> listeners;
    private long delay;
    private boolean running;

    public FileSystemUsageMonitor(long delay) {
        // The check runs only when assertions are enabled.
        assert (SystemProperties.isOs(Os.Linux)) : "FileSystemUsageMonitor only available on LINUX";

        listeners = new HashMap<String,Set<ListenerEntry>>();
        this.delay = delay;
    }

    public void run() {
        running = true;
        while (running) {
            List<String> fslist = getFilesystems();
            log.finest("fslist size: " + fslist.size());

            for (String fs: fslist) {
                float utilization = getUtilization(fs);
                log.finest("fs utilization, fs: " + fs + ", utilization: " + utilization);

                Set<ListenerEntry> entries;
                // The entries are copied under the lock so listener callbacks run without holding
                // it.
                synchronized(listeners) {
                    entries = listeners.get(fs);
                    if (entries != null) {
                        entries = new LinkedHashSet<ListenerEntry>(entries);
                    }
                }
                if (entries == null) {
                    continue;
                }

                for (ListenerEntry e: entries) {
                    // The comparison is strict, so a threshold of 80 fires at 81 but not at
                    // exactly 80.
                    if (e.getThreshold() < utilization) {
                        log.finest("Listener threshold: " + e.getThreshold());
                        e.getListener().notify(new FileSystemUsageEvent(fs, e.getThreshold(), utilization));
                    }
                }
            }

            try {
                // An interrupt only ends the sleep early; the loop continues until running is
                // false.
                Thread.sleep(delay);
            } catch (InterruptedException ie) {}
        }
    }

    public void stop() {
        // XXX: We only seem to check whether running flag is true right
        // after the 'delay' timeout, so if the thread is asleep, the stop()
        // wont kill the thread until the delay period has timed out.
        running = false;
    }

    /**
     * The filesystem string must match the mount point exactly as written in /proc/mounts, or the
     * listener is stored but never notified.
     */
    public void addListener(FileSystemUsageListener listener, String filesystem, long threshold) {
        File f = new File(filesystem);
        if (!f.exists()) {
            log.info("Unable to add listener: filesystem " + filesystem + " does not exist");
            return;
        }
        if (threshold <= 0) {
            log.info("Unable to add listener " + filesystem + ": threshold must be > 0");
            return;
        }
        if (threshold > 100) {
            log.info("Unable to add listener " + filesystem + ": threshold must be <= 100");
            return;
        }

        synchronized(listeners) {
            Set<ListenerEntry> l = listeners.get(filesystem);
            if (l == null) {
                // The TreeSet keeps entries in ascending threshold order, and the LinkedHashSet
                // copy in run preserves it, so lower thresholds are notified first.
                l = new TreeSet<ListenerEntry>(new ListenerEntryComparator());
            }
            // Adding the same listener object with the same threshold again is a no-op, because
            // the comparator returns 0.
            l.add(new ListenerEntry(listener, threshold));
            listeners.put(filesystem, l);
        }
    }

    public void removeListener(FileSystemUsageListener listener, String filesystem, long threshold) {
        synchronized(listeners) {
            Set<ListenerEntry> l = listeners.get(filesystem);
            if (l == null) {
                return;
            }
            // The comparator, not equals, finds the match, so a fresh entry with the same listener
            // and threshold removes the stored one. The set stays in the map even when it becomes
            // empty.
            l.remove(new ListenerEntry(listener, threshold));
        }
    }

    /**
     * The value is the percentage of blocks available to non-root users that are in use. Example:
     * 1000 blocks with 300 free and 250 available gives used 700 and a base of 950. Then 70000 /
     * 950 is 73 with a remainder, so the result is 74.
     */
    private float getUtilization(String path) {
        try {
            UFile.s_statvfs stats = new UFile.s_statvfs();
            UFile.statvfs(path, stats);
            long used = stats.f_blocks - stats.f_bfree;
            long u100 = used * 100;
            long nonroot_total = used + stats.f_bavail;
            // Integer division plus one on any remainder rounds the percentage up to a whole
            // number.
            float pct = u100 / nonroot_total + ((u100 % nonroot_total != 0) ? 1 : 0);

            return pct;
        } catch (Exception e) {
            log.log(Level.INFO, "Exception in getUtilization " + e, e);
            // A base of zero throws ArithmeticException, which lands here. The -1 result lies
            // below every allowed threshold, so nothing is notified.
            return -1.0f;
        }
    }

    private List<String> getFilesystems() {
        try {
            List<String> rv = new LinkedList<String>();

            File mounts = new File("/proc/mounts");
            if (!mounts.exists()) {
                return rv;
            }
            if (!mounts.canRead()) {
                return rv;
            }

            FileReader mountsreader = new FileReader(mounts);
            BufferedReader r = new BufferedReader(mountsreader);

            String line;
            while ((line = r.readLine()) != null) {
                String [] cols = line.split("\\s+");
        
                // The columns are device, mount point and filesystem type; only the mount point is
                // kept.
                if (cols[2].equals("ext3") && !cols[1].startsWith("/dev")) {
                    rv.add(cols[1]);
                }
            }

            r.close();
            mountsreader.close();

            return rv;
        } catch (Exception e) {
            log.log(Level.INFO, "Exception in getFilesystems " + e, e);
            return new LinkedList<String>();
        }
    }

    /**
     * Defines no equals or hashCode, so set membership depends on ListenerEntryComparator.
     */
    class ListenerEntry {
        private FileSystemUsageListener listener;
        private long threshold;

        public ListenerEntry(FileSystemUsageListener listener, long threshold) {
            this.listener = listener;
            this.threshold = threshold;
        }

        public FileSystemUsageListener getListener() {
            return listener;
        }

        public long getThreshold() {
            return threshold;
        }
    }

    /**
     * Orders entries by threshold and then by identity hash of the listener, so the same listener
     * at different thresholds is stored as separate entries.
     */
    class ListenerEntryComparator implements Comparator<ListenerEntry> {
        public int compare(ListenerEntry l1, ListenerEntry l2) {
            if (l1.getThreshold() < l2.getThreshold()) {
                return -1;
            } else if (l1.getThreshold() > l2.getThreshold()) {
                return 1;
            } else {
                if (l1.getListener() == l2.getListener()) {
                    return 0;
                }
                int h1 = System.identityHashCode(l1.getListener());
                int h2 = System.identityHashCode(l2.getListener());
                if (h1 > h2) {
                    return 1;
                } else {
                    return -1;
                }
            }
        }
    }
}
