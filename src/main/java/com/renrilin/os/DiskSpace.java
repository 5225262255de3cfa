/*
 * Reports total, free and used bytes for the volume holding a file. It uses the jniwrapper
 * FileSystem calls on Windows and a statvfs query elsewhere. A value that could not be read stays
 * at UNKNOWN_VALUE (-1). The static methods build a fresh DiskSpace on each call, and main prints
 * results for a few sample paths.
 */
package com.renrilin.os;

import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.win32.io.FileSystem;

import java.io.File;
import java.text.DecimalFormat;

import jtux.UFile;

public class DiskSpace {
    public static int UNKNOWN_VALUE = -1;
    
    private final File file;
    private long totalSpace = UNKNOWN_VALUE;
    private long freeSpace = UNKNOWN_VALUE;
    private long usedSpace = UNKNOWN_VALUE;

    private DiskSpace(File file) {
        this.file = file;
    }
    
    public long getFreeSpace() {
        return freeSpace;
    }
    public long getTotalSpace() {
        return totalSpace;
    }
    public long getUsedSpace() {
        return usedSpace;
    }
    /**
     * Passes used bytes (total minus free) and total to MathUtils.getRatio; e.g. total 1000 and
     * free 250 pass 750 and 1000. Either value being -1 yields -1.
     */
    public double getCapacityRatio() {
        if (totalSpace > -1 && freeSpace > -1) {
            return MathUtils.getRatio(totalSpace - freeSpace, totalSpace);
        }
        return -1;
    }

    /** Get the DiskSpace object for the given root.  For Windows, this method also returns the total disk space. */
    public static DiskSpace getDiskSpace(File file) {
        // On Windows only free and total are read; usedSpace stays UNKNOWN_VALUE.
        if (SystemProperties.isOs(Os.Windows)) {
            DiskSpace ds = new DiskSpace(file);
            ds.freeSpace = FileSystem.getDiskFreeSpace(file);
            ds.totalSpace = FileSystem.getDiskTotalSize(file);
            return ds;
        }
        return getMacLinuxDiskSpace(file);
    }

    /** Get the number of free bytes on the given root.  Returns -1 for unknown. */
    public static long getFreeSpace(File file) {
        if (SystemProperties.isOs(Os.Windows)) {
            return FileSystem.getDiskFreeSpace(file);
        }
        // Runs a full statvfs query just to read one field.
        return getMacLinuxDiskSpace(file).freeSpace;
    }
    
    /** Get total disk space.  Returns -1 for unknown. */
    public static long getTotalSpace(File file) {
        if (SystemProperties.isOs(Os.Windows)) {
            return FileSystem.getDiskTotalSize(file);
        }
        return getMacLinuxDiskSpace(file).totalSpace;
    }

    //--------------------------------------------------------------------------------------------------- PRIVATE

    private static DiskSpace getMacLinuxDiskSpace(File file) {
        DiskSpace ds = new DiskSpace(file);
        // A null result leaves all three values at UNKNOWN_VALUE.
        UFile.s_statvfs statfs = PosixFileCommands.statvfs(file);
        if (statfs != null) {
            long fBlock = statfs.f_frsize; // NOTE: "frsize" is the accurate value for the f_block comparison @see statvfs(3) man page
            long totalBlocks = statfs.f_blocks;
            long availBlocks = statfs.f_bavail;
            ds.totalSpace = fBlock * totalBlocks;
            ds.freeSpace = fBlock * availBlocks;
            // Example: frsize 4096, blocks 1000, bavail 200, bfree 250 give total 4,096,000, free
            // 819,200 and used 3,072,000. Free plus used can fall short of total because f_bavail
            // excludes blocks reserved for privileged users.
            ds.usedSpace = (statfs.f_blocks - statfs.f_bfree) * fBlock;
        }
        return ds;
    }

    // ============================================================================================= OBJECT OVERRIDES
    
    public static void main(String[] args) {
        try {
            // Only prints values for fixed paths under /Volumes; a missing path just shows -1
            // values.
            TestLibPath.addTestDir();

            test("/Volumes");
            test("/Volumes/NO NAME");
            test("/Volumes/BLAH");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void test(String path) {
        File test = new File(path);
        System.out.println("====== " + test);
        long freeSpace = getFreeSpace(test);
        System.out.println("freeSpace="+freeSpace);
        DiskSpace ds = getDiskSpace(test);
        System.out.println("diskSpace="+ds);
    }

    /**
     * The capacity percentage is appended only when getCapacityRatio returns a known value.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("DiskSpace[");
        buffer.append("file = ").append(file);
        buffer.append(", totalSpace = ").append(totalSpace);
        buffer.append(", freeSpace = ").append(freeSpace);
        buffer.append(", usedSpace = ").append(usedSpace);
        double capacity = getCapacityRatio();
        if (capacity > -1) {
            buffer.append(", capacity = ").append(new DecimalFormat("0.00%").format(capacity));
        }
        buffer.append("]");
        return buffer.toString();
    }
}
