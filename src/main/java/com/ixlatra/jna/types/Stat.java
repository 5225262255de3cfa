/*
 * Holds one set of file status values: device, inode, mode, link count, owner ids, size, block
 * figures and three timestamps. They are copied in through a constructor and read back through
 * getters. Nothing in the class assigns them after construction. Two constructors differ only in
 * the optional filesystem type; the shorter one leaves it null, and toString prints it only when
 * it is set.
 */
package com.ixlatra.jna.types;

import java.text.DateFormat;
import java.util.Date;

public class Stat {

    private long deviceId;

    private long inode;

    /**
     * Raw mode value as passed in; no permission or type bits are decoded here.
     */
    private long mode;

    private int hardLinkCount;

    private int uid;

    private int gid;

    private long specialDeviceId;

    private long size;

    private long blockSize;

    private long blocks;

    @SuppressWarnings("unused")
    private Date atime;

    @SuppressWarnings("unused")
    private Date mtime;

    @SuppressWarnings("unused")
    private Date ctime;

    // non-POSIX (although most systems have this info)
    private String fstype = null;

    /**
     * Parameter order puts ctime before mtime, so st_ctime is the twelfth argument and st_mtime
     * the thirteenth; swapping them exchanges the two dates without any error.
     */
    public Stat(long st_dev,      long st_ino,     long st_mode,   int st_nlink,  int st_uid,
        int st_gid,   long st_rdev,    long st_size,   long st_blksize,
        long st_blocks,    Date st_atime, Date st_ctime, Date st_mtime) {
        this.deviceId = st_dev;
        this.inode = st_ino;
        this.mode = st_mode;
        this.hardLinkCount = st_nlink;
        this.uid = st_uid;
        this.gid = st_gid;
        this.specialDeviceId = st_rdev;
        this.size = st_size;
        this.blockSize = st_blksize;
        this.blocks = st_blocks;
        // Dates are stored as given, so a null here later makes toString throw when it formats
        // that date.
        this.atime = st_atime;
        this.ctime = st_ctime;
        this.mtime = st_mtime;
    }

    /**
     * Same as the constructor above, plus st_fstype; passing null gives the same object the
     * shorter constructor would build.
     */
    public Stat(long st_dev,      long st_ino,     long st_mode,   int st_nlink,  int st_uid,
        int st_gid,   long st_rdev,    long st_size,   long st_blksize,
        long st_blocks,    Date st_atime, Date st_ctime, Date st_mtime,
        String st_fstype) {
        this.deviceId = st_dev;
        this.inode = st_ino;
        this.mode = st_mode;
        this.hardLinkCount = st_nlink;
        this.uid = st_uid;
        this.gid = st_gid;
        this.specialDeviceId = st_rdev;
        this.size = st_size;
        this.blockSize = st_blksize;
        this.blocks = st_blocks;
        this.atime = st_atime;
        this.ctime = st_ctime;
        this.mtime = st_mtime;
        this.fstype = st_fstype;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public long getInode() {
        return inode;
    }

    public long getMode() {
        return mode;
    }

    public int getHardLinkCount() {
        return hardLinkCount;
    }

    public int getUid() {
        return uid;
    }

    public int getGid() {
        return gid;
    }

    public long getSpecialDeviceId() {
        return specialDeviceId;
    }

    public long getSize() {
        return this.size;
    }

    /**
     * Returns the stored Date itself, not a copy, so a caller that changes it also changes what
     * this Stat reports.
     */
    public Date getAtime() {
        return this.atime;
    }

    public Date getCtime() {
        return this.ctime;
    }

    public Date getMtime() {
        return this.mtime;
    }

    public long getBlockSize() {
        return this.blockSize;
    }

    public long getBlocks() {
        return this.blocks;
    }

    public String getFstype() {
        return this.fstype;
    }

    @Override
    public String toString() {
        // A new long-style formatter is built on each call with the JVM's default locale and time
        // zone, so the same Stat can print differently on another machine.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
        StringBuffer buff = new StringBuffer();
        buff.append("Stat: deviceID: ");
        buff.append(deviceId);
        buff.append(", inode: ");
        buff.append(inode);
        buff.append(", mode: ");
        buff.append(mode);
        buff.append(", hardLinkCount: ");
        buff.append(hardLinkCount);
        buff.append(", uid: ");
        buff.append(uid);
        buff.append(", gid: ");
        buff.append(gid);
        buff.append(", specialDeviceId: ");
        buff.append(specialDeviceId);
        buff.append(", size: ");
        buff.append(size);
        buff.append(", blockSize: ");
        buff.append(blockSize);
        buff.append(", blocks: ");
        buff.append(blocks);
        buff.append(", atime: ");
        buff.append(format.format(atime));
        buff.append(", ctime: ");
        buff.append(format.format(ctime));
        buff.append(", mtime: ");
        buff.append(format.format(mtime));
        // Without fstype the text ends at the mtime entry; with it, for example, ", fstype: ext4"
        // is appended last.
        if (fstype != null) {
            buff.append(", fstype: ");
            buff.append(fstype);
        }
        return buff.toString();
    }
}
