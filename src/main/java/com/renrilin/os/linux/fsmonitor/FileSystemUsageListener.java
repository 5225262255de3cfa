/*
 * Callback whose single method receives the FileSystemUsageEvent describing the file system that
 * went over its threshold.
 */
package com.renrilin.os.linux.fsmonitor;

/**
 * Told when a watched file system is used beyond the threshold it was registered with.
 */
public interface FileSystemUsageListener {

    public void notify(FileSystemUsageEvent event);
}
