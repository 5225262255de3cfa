package com.renrilin.os;

import com.renrilin.io.CopyJob;
import com.renrilin.queue.JobQueue;

import java.io.File;

public class FileCopier extends com.renrilin.io.FileCopier {

    public FileCopier(JobQueue<CopyJob> queue) {
        super(queue);
    }

    /** JOB: Return true if the destination file has enough free space in order to write the file. */ 
    @Override
    protected boolean isFreeSpace(File destinationFile, long size) {
        // Needs strictly more free bytes than the size; an unknown value of -1 refuses every
        // non-negative size.
        long freeSpace = DiskSpace.getFreeSpace(destinationFile);
        return freeSpace > size;
    }
}
