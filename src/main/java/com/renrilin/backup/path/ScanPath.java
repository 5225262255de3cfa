/*
 * The path and its two flags are fixed at construction, while the counters change during scanning
 * and again when files leave the backup. Every mutable field is read and written under the
 * object's monitor, so counts raised from several threads stay exact, and getTotalFiles and
 * toString each see one consistent snapshot. incrementStats and decrementStats are a mirror pair:
 * a directory only moves numDirectories, and a file moves numFiles and totalSize.
 */
package com.renrilin.backup.path;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.os.file.FileStat;

import java.io.Serializable;

/**
 * Scan statistics of one selected backup path: how many files and directories were found below it,
 * their total size, how many were ignored, when it was last scanned and whether it is missing.
 */
public final class ScanPath implements Serializable {

    private static final long serialVersionUID = 3580372913417926358L;

    /**
     * Final and set once, so only the counters below need the lock.
     */
    private final String path;
    private final boolean directory;
    private final boolean alias;

    private int numFiles;
    private int numDirectories;
    /**
     * Only ever raised here; nothing in this class resets it.
     */
    private int numIgnored;
    private long totalSize;
    /**
     * Stays 0 until setLastScanDate is called, and isScanned depends on it.
     */
    private long lastScanDate;
    private boolean missing;

    /**
     * @param path the safe path
     * @param directory whether the path is a directory
     * @param alias whether the path is a symbolic link (alias)
     */
    public ScanPath(String path, boolean directory, boolean alias) {
        this.path = path;
        this.directory = directory;
        this.alias = alias;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isAlias() {
        return alias;
    }

    public synchronized int getNumFiles() {
        return numFiles;
    }

    public synchronized int getNumDirectories() {
        return numDirectories;
    }

    /**
     * @return files and directories together
     */
    public synchronized int getTotalFiles() {
        return numFiles + numDirectories;
    }

    public synchronized long getTotalSize() {
        return totalSize;
    }

    public synchronized int getNumIgnored() {
        return numIgnored;
    }

    public synchronized void incrementNumIgnored() {
        numIgnored++;
    }

    public synchronized void incrementStats(FileStat fileStat) {
        if (fileStat.isDirectory()) {
            numDirectories++;
        }
        else {
            numFiles++;
            // Only files add their length; a directory adds nothing to totalSize.
            totalSize += fileStat.length();
        }
    }

    /**
     * Takes a file that left the backup back out of the counts; they never drop below zero.
     */
    public synchronized void decrementStats(BackupFile backupFile, long length) {
        if (backupFile.isDirectory()) {
            if (numDirectories > 0) numDirectories--;
        }
        else {
            if (numFiles > 0) numFiles--;
            // The length comes from the caller rather than from the BackupFile; with totalSize 100
            // and length 150 the result is clamped to 0 rather than -50.
            totalSize = Math.max(0L, totalSize - length);
        }
    }

    public synchronized long getLastScanDate() {
        return lastScanDate;
    }

    /**
     * Time the last scan of this path completed.
     */
    public synchronized void setLastScanDate(long lastScanDate) {
        this.lastScanDate = lastScanDate;
    }

    /**
     * @return true once the path has been scanned at least once
     */
    public synchronized boolean isScanned() {
        // Any positive value counts, so setLastScanDate(0) makes the path read as never scanned
        // again.
        return lastScanDate > 0;
    }

    public synchronized boolean isMissing() {
        return missing;
    }

    public synchronized void setMissing(boolean missing) {
        this.missing = missing;
    }

    @Override
    public synchronized String toString() {
        return "ScanPath[path=" + path + ", directory=" + directory + ", alias=" + alias + ", numFiles=" + numFiles
                + ", numDirectories=" + numDirectories + ", totalSize=" + totalSize + ", numIgnored=" + numIgnored
                + ", lastScanDate=" + lastScanDate + ", missing=" + missing + "]";
    }
}
