/*
 * Holds one pending action on a file (created, modified or deleted), the time it is scheduled for,
 * the file's size and running totals for children tracked under it. The constructor makes the path
 * absolute and records the starting size. After that, setFileSize lets a caller re-read the size
 * and learn whether it changed since the last check.
 */
package com.renrilin.io.filewatcher;

import java.io.File;
import java.util.Date;

public class ScheduledFileAction
{
    public static final int ACTION_CREATED = 0;
    public static final int ACTION_MODIFIED = 1;
    public static final int ACTION_DELETED = 2;

    private final File file;
    private int action;
    private long scheduledTime;
    private long fileSize; // 0 for directories
    private int numChildren;
    private long sizeOfChildren;

    public ScheduledFileAction(File file, int action, long scheduledTime)
    {
        // Stored as absolute so the path no longer depends on the current working directory.
        this.file = (file.isAbsolute() ? file: file.getAbsoluteFile());
        this.action = action;
        this.scheduledTime = scheduledTime;
        setFileSize(file);
    }

    public File getFile()
    {
        return file;
    }

    public int getAction()
    {
        return action;
    }

    public void setAction(int p_action)
    {
        action = p_action;
    }

    public long getScheduledTime()
    {
        return scheduledTime;
    }

    public void setScheduledTime(long p_scheduledTime)
    {
        scheduledTime = p_scheduledTime;
    }

    public long getFileSize()
    {
        return fileSize;
    }

    /**
     * @param file
     * @return boolean true if the value changed, false if it has stayed the same.
     */
    public boolean setFileSize(File file)
    {
        // Directories count as 0, and File.length also returns 0 for a file that doesn't exist, so
        // a deleted file reads as size 0.
        long newSize = (file.isDirectory() ? 0: file.length());
        if (fileSize != newSize)
        {
            fileSize = newSize;
            return true;
        }
        return false;
    }

    /**
     * Add a child to be tracked for statistics.
     * @param file
     */
    public void trackChild(File file)
    {
        // Every child adds to numChildren, but only non-directories add their length, so tracking
        // a directory and a 100-byte file gives 2 children and 100 bytes.
        ++numChildren;
        if (!file.isDirectory()) sizeOfChildren += file.length();
    }

    public int getNumChildren()
    {
        return numChildren;
    }

    public long getSizeOfChildren()
    {
        return sizeOfChildren;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("ScheduledFileAction[");
        buffer.append("file = ").append(file);
        buffer.append(", action = ").append(action);
        // scheduledTime is shown as a Date, so it is read as milliseconds since the epoch.
        buffer.append(", scheduledTime = ").append(new Date(scheduledTime));
        buffer.append(", fileSize = ").append(fileSize);
        buffer.append(", numChildren = ").append(numChildren);
        buffer.append(", sizeOfChildren = ").append(sizeOfChildren);
        buffer.append("]");
        return buffer.toString();
    }

}
