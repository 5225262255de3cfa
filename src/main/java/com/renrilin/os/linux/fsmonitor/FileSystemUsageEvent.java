/*
 * Immutable value handed to FileSystemUsageListener.notify: the file system's name, the threshold
 * that was crossed and the usage measured. It offers no getters, so its fields are seen only
 * through toString().
 */
package com.renrilin.os.linux.fsmonitor;

/**
 * A file system's usage (percent of the space non-root users can have) went over a listener's threshold.
 */
public class FileSystemUsageEvent {

    private final String filesystem;
    private final long threshold;
    private final float utilization;

    public FileSystemUsageEvent(String filesystem, long threshold, float utilization) {
        this.filesystem = filesystem;
        this.threshold = threshold;
        this.utilization = utilization;
    }

    @Override
    public String toString() {
        return "FileSystemUsageEvent[fs=" + filesystem + ", threshold=" + threshold + ", utilization=" + utilization
            + "]";
    }
}
