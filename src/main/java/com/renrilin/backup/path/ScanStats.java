/*
 * Keeps per-path scan statistics in a map keyed by path string, sums them on demand and tracks the
 * path being scanned. It saves or loads the whole object as a Java-serialized file. Instances come
 * from getInstance, which reads the storage file if it exists and otherwise starts empty. It then
 * records the file name so save() can write back to it. Counts made during a scan go to
 * curScanPath; other updates find their path by exact key or by string prefix. Most map accessors
 * synchronize on the instance, but the scan flags and current path are plain fields.
 */
package com.renrilin.backup.path;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects general statistics about a backup scan, per scan path, and persists them to a storage file.
 */
public final class ScanStats implements Serializable {

    private static final long serialVersionUID = -9207097490925370915L;
    private static final Logger log = Logger.getLogger(ScanStats.class.getName());

    /**
     * Transient, so it is never saved; getInstance sets it after loading or creating, and save()
     * writes to it.
     */
    private transient String storageFile;

    private boolean scanning;
    /**
     * Refers to an entry of scanPaths. Java serialization keeps that shared reference, so after
     * loading it is still the same object as the map entry.
     */
    private ScanPath curScanPath;
    private final Map<String, ScanPath> scanPaths;
    private long lastCompletedScanDate;
    private long scanDurationInMs;
    private boolean checkForDeletes;

    /**
     * Private, so callers outside go through getInstance, which sets storageFile.
     */
    private ScanStats() {
        scanPaths = new HashMap<String, ScanPath>();
    }

    public boolean isCheckForDeletes() {
        return checkForDeletes;
    }

    public void setCheckForDeletes(boolean checkForDeletes) {
        this.checkForDeletes = checkForDeletes;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void startScanning() {
        scanning = true;
    }

    public void stopScanning() {
        scanning = false;
        // With no current path, setLastScanDate, incrementNumIgnored and scan-mode incrementStats
        // do nothing until a path is set again.
        curScanPath = null;
    }

    public ScanPath getCurScanPath() {
        return curScanPath;
    }

    public void setCurScanPath(String safePath) {
        // An unknown path gives null, just as passing null does, so the path must be added with
        // addScanPath first.
        curScanPath = safePath != null ? getScanPath(safePath) : null;
    }

    /**
     * Sums the number of files over all scan paths on each call.
     */
    synchronized public int getNumFiles() {
        int numFiles = 0;
        for (ScanPath scanPath : scanPaths.values()) {
            numFiles += scanPath.getNumFiles();
        }
        return numFiles;
    }

    /**
     * Returns the total number of files over all scan paths.
     */
    synchronized public int getTotalFiles() {
        int totalFiles = 0;
        for (ScanPath scanPath : scanPaths.values()) {
            totalFiles += scanPath.getTotalFiles();
        }
        return totalFiles;
    }

    synchronized public int getNumDirectories() {
        int numDirs = 0;
        for (ScanPath scanPath : scanPaths.values()) {
            numDirs += scanPath.getNumDirectories();
        }
        return numDirs;
    }

    synchronized public int getNumIgnored() {
        int numIgnored = 0;
        for (ScanPath scanPath : scanPaths.values()) {
            numIgnored += scanPath.getNumIgnored();
        }
        return numIgnored;
    }

    synchronized public long getTotalSize() {
        long totalSize = 0;
        for (ScanPath scanPath : scanPaths.values()) {
            totalSize += scanPath.getTotalSize();
        }
        return totalSize;
    }

    synchronized public Collection<ScanPath> getScanPaths() {
        // Returns a copy, so callers can iterate without holding the lock; the ScanPath objects
        // themselves are shared.
        return new ArrayList<ScanPath>(scanPaths.values());
    }

    synchronized public ScanPath findScanPath(String safePath) {
        ScanPath scanPath = getScanPath(safePath);
        if (scanPath == null) { // assume always descendant of top level source path
            // Returns the first top path that is a strict prefix, e.g. "/home" for "/home/u/f".
            // HashMap order is unspecified, so with nested top paths either may be chosen.
            for (ScanPath topPath : scanPaths.values()) {
                final String topSourcePath = topPath.getPath();
                if (isParent(topSourcePath, safePath)) {
                    scanPath = topPath;
                    break;
                }
            }
        }
        return scanPath;
    }

    private static boolean isParent(String parent, String child) {
        // The strictly-longer test means a string is not its own parent; findScanPath covers
        // equality through the exact lookup done first.
        return (child.length() > parent.length()) && (child.startsWith(parent));
    }

    synchronized public ScanPath getScanPath(String safePath) {
        return scanPaths.get(safePath);
    }

    synchronized public void addScanPath(ScanPath scanPath) {
        // Keyed by the path's own string, so adding a second ScanPath with the same path replaces
        // the first.
        scanPaths.put(scanPath.getPath(), scanPath);
    }

    private synchronized void writeObject(ObjectOutputStream stream) throws IOException {
        // Synchronized so no other synchronized method changes the map while it is being written.
        stream.defaultWriteObject();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("scanning = ").append(scanning);
        buffer.append(", curScanPath = ").append(curScanPath);
        buffer.append(", scanPaths = ").append(scanPaths);
        buffer.append(", checkForDeletes=").append(checkForDeletes);
        buffer.append(" ]");
        return buffer.toString();
    }

    public void setLastScanDate(long lastScanDate) {
        if (curScanPath != null) {
            curScanPath.setLastScanDate(lastScanDate);
        }
    }

    public void incrementStats(FileStat fileStat, boolean scan) {
        ScanPath path = null;
        // During a scan the stat goes to the current path without a lookup. Otherwise the path is
        // found from the file's own safe path, and a file under no known path is not counted.
        if (scan) {
            path = curScanPath;
        } else {
            path = findScanPath(fileStat.getSafePath());
        }
        if (path != null) {
            path.incrementStats(fileStat);
        }
    }

    public void decrementStats(BackupFile backupFile, long length) {
        ScanPath path = findScanPath(backupFile.getSourcePath());
        if (path != null) {
            path.decrementStats(backupFile, length);
        }
    }

    public void incrementNumIgnored() {
        if (curScanPath != null) {
            curScanPath.incrementNumIgnored();
        }
    }

    public long getLastCompletedScanDate() {
        return lastCompletedScanDate;
    }

    public void setLastCompletedScanDate(long lastCompletedScanDate) {
        this.lastCompletedScanDate = lastCompletedScanDate;
    }

    public long getScanDurationInMs() {
        return scanDurationInMs;
    }

    public void setScanDurationInMs(long scanDurationInMs) {
        this.scanDurationInMs = scanDurationInMs;
    }

    public void clearLastScan() {
        // Keeps scanPaths and checkForDeletes; only the scan state and the summary timings are
        // reset.
        stopScanning();
        lastCompletedScanDate = 0;
        scanDurationInMs = 0;
    }

    public void clearAndSave() {
        clearLastScan();
        scanPaths.clear();
        // Saves right away so the emptied state is written to storageFile.
        save();
    }

    public void save() {
        try {
            // Serializes the whole object without storageFile. Any failure is logged and
            // swallowed, so callers get no sign that the save failed.
            FileUtility.writeBytes(storageFile, Serializer.serialize(this));
        } catch (Exception e) {
            log.log(Level.WARNING, "Exception saving ScanStats! " + e, e);
        }
    }

    public static ScanStats getInstance(String storageFile) {
        ScanStats stats = null;

        File file = new File(storageFile);
        if (file.exists()) {
            try {
                // Unreadable data or an incompatible class version falls through to a fresh empty
                // instance, with the error only logged.
                stats = (ScanStats)Serializer.unserialize(FileUtility.readBytes(storageFile));
            } catch (Exception e) {
                log.log(Level.WARNING, "Exception loading ScanStats...using new one! " + e, e);
            }
        }

        if (stats == null) {
            stats = new ScanStats();
        }
        // Set in both cases because the field is transient and never restored from the file.
        stats.storageFile = storageFile;
        return stats;
    }

}
