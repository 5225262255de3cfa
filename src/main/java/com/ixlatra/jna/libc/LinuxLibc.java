/*
 * Binds the Linux glibc functions used by the inotify driver through JNA: inotify_init,
 * inotify_add_watch and inotify_rm_watch, plus stat helpers, statvfs, uname, getrlimit, localtime
 * and the glibc version query. It also defines the inotify event bit masks and the Structure
 * classes whose field order fixes the native layout.
 */
package com.ixlatra.jna.libc;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

public interface LinuxLibc extends Libc {

    /**
     * Single-bit event flags for inotify_add_watch masks and for the mask field of events that are
     * read back.
     */
    public static final int IN_ACCESS        = 0x00000001; // file was accessed
    public static final int IN_MODIFY        = 0x00000002; // file was modified
    public static final int IN_ATTRIB        = 0x00000004; // file attribs changed
    public static final int IN_CLOSE_WRITE   = 0x00000008; // file was closed and opened for writing
    public static final int IN_CLOSE_NOWRITE = 0x00000010; // file was closed and opened for reading
    /**
     * Equals IN_CLOSE_WRITE | IN_CLOSE_NOWRITE, that is 0x08 | 0x10 = 0x18.
     */
    public static final int IN_CLOSE         = 0x00000018; // composite of IN_CLOSE_WRITE and IN_CLOSE_NOWRITE
    public static final int IN_OPEN          = 0x00000020; // file was opened
    public static final int IN_MOVED_FROM    = 0x00000040; // file was moved from X
    public static final int IN_MOVED_TO      = 0x00000080; // file was moved to Y
    /**
     * Equals IN_MOVED_FROM | IN_MOVED_TO, that is 0x40 | 0x80 = 0xC0.
     */
    public static final int IN_MOVED         = 0x000000C0; // composite of IN_MOVED_FROM and IN_MOVED_TO
    public static final int IN_CREATE        = 0x00000100; // subfile was created
    public static final int IN_DELETE        = 0x00000200; // subfile was removed
    public static final int IN_DELETE_SELF   = 0x00000400; // self was removed
    public static final int IN_MOVE_SELF     = 0x00000800; // self was moved
    /**
     * Covers every bit from IN_ACCESS (0x001) through IN_MOVE_SELF (0x800).
     */
    public static final int IN_ALL           = 0x00000FFF; // composite of all valid events
    /**
     * The kernel sets this bit, and the three below it, on reported events; none of the four is
     * part of IN_ALL.
     */
    public static final int IN_ISDIR         = 0x40000000; // subject of the event is a directory
    public static final int IN_UNMOUNT       = 0x00002000; // backing fs was unmounted
    public static final int IN_Q_OVERFLOW    = 0x00004000; // event queue overflowed
    public static final int IN_IGNORED       = 0x00008000; // watch was removed

    /**
     * Clears only the directory bit, for example 0x40000100 & DIRMASK = 0x100 (IN_CREATE).
     */
    public static final int DIRMASK          = ~IN_ISDIR;
    /**
     * Clears the four kernel-added bits, which are 0x4000E000 together. For example 0x40008200 &
     * EXTRASMASK = 0x200, leaving only IN_DELETE.
     */
    public static final int EXTRASMASK       = ~(IN_ISDIR | IN_IGNORED | IN_UNMOUNT | IN_Q_OVERFLOW);

    int getrlimit(int resource, rlimit rlim);

    tm localtime(time_t time);

    /**
     * glibc's versioned lstat entry point. The overloads differ only in the Structure passed, so
     * the chosen Java type decides how many bytes JNA maps back.
     */
    int __lxstat(int version, String path, stat buf);

    int __lxstat(int version, String path, stat64 buf);

    int statvfs(String path, statvfs buf);

    int uname(utsname buf);

    /**
     * Returns a new inotify file descriptor, or -1 on failure. Events are read from it with
     * Libc.read and it is released with Libc.close.
     */
    int inotify_init();

    /**
     * Returns the watch descriptor for name, the id that later events and inotify_rm_watch refer
     * to, or -1 on failure.
     */
    int inotify_add_watch(int fd, String name, int mask);

    int inotify_rm_watch(int fd, int wd);

    String gnu_get_libc_version();

    /**
     * Despite its name, this holds a seconds and nanoseconds pair, and that pair is what localtime
     * is passed.
     */
    @com.sun.jna.Structure.FieldOrder({"tv_sec", "tv_nsec"})
    class time_t extends Structure {
        public NativeLong tv_sec;
        public NativeLong tv_nsec;
    }

    @com.sun.jna.Structure.FieldOrder({"rlim_cur", "rlim_max"})
    class rlimit extends Structure {
        public NativeLong rlim_cur;
        public NativeLong rlim_max;
    }

    /**
     * st_uid and st_gid are mapped as shorts here, while stat64 maps them as NativeLong.
     */
    @com.sun.jna.Structure.FieldOrder({"st_dev", "st_ino", "st_mode", "st_nlink", "st_uid", "st_gid", "st_rdev", "st_size", "st_blksize", "st_blocks", "st_atime", "st_mtime", "st_ctime", "unused4", "unused5"})
    class stat extends Structure {
        public NativeLong st_dev;
        public NativeLong st_ino;
        public short st_mode;
        public short st_nlink;
        public short st_uid;
        public short st_gid;
        public NativeLong st_rdev;
        public NativeLong st_size;
        public NativeLong st_blksize;
        public NativeLong st_blocks;
        public time_t st_atime;
        public time_t st_mtime;
        public time_t st_ctime;
        public NativeLong unused4;
        public NativeLong unused5;
    }

    /**
     * The pad bytes occupy the gaps in the 64-bit layout; the inode appears twice, as the
     * truncated __st_ino and as the full 64-bit st_ino at the end.
     */
    @com.sun.jna.Structure.FieldOrder({"st_dev", "pad1", "pad2", "pad3", "pad4", "__st_ino", "st_mode", "st_nlink", "st_uid", "st_gid", "st_rdev", "pad5", "pad6", "pad7", "pad8", "st_size", "st_blksize", "st_blocks", "st_atime", "st_atimensec", "st_mtime", "st_mtimensec", "st_ctime", "st_ctimensec", "st_ino"})
    class stat64 extends Structure {
        public long st_dev;
        public byte pad1;
        public byte pad2;
        public byte pad3;
        public byte pad4;
        public NativeLong __st_ino;
        public int st_mode;
        public int st_nlink;
        public NativeLong st_uid;
        public NativeLong st_gid;
        public long st_rdev;
        public byte pad5;
        public byte pad6;
        public byte pad7;
        public byte pad8;
        public long st_size;
        public NativeLong st_blksize;
        public long st_blocks;
        public NativeLong st_atime;
        public NativeLong st_atimensec;
        public NativeLong st_mtime;
        public NativeLong st_mtimensec;
        public NativeLong st_ctime;
        public NativeLong st_ctimensec;
        public long st_ino;
    }

    @com.sun.jna.Structure.FieldOrder({"f_bsize", "f_frsize", "f_blocks", "f_bfree", "f_bavail", "f_files", "f_ffree", "f_favail", "f_fsid", "f_unused", "f_flag", "f_namemax", "f_spare1", "f_spare2", "f_spare3", "f_spare4", "f_spare5", "f_spare6"})
    class statvfs extends Structure {
        public NativeLong f_bsize;
        public NativeLong f_frsize;
        public int f_blocks;
        public int f_bfree;
        public int f_bavail;
        public int f_files;
        public int f_ffree;
        public int f_favail;
        public NativeLong f_fsid;
        public int f_unused;
        public NativeLong f_flag;
        public NativeLong f_namemax;
        public int f_spare1, f_spare2, f_spare3, f_spare4, f_spare5, f_spare6;
    }

    /**
     * Each array is a fixed 65-byte NUL-terminated C string, so the text is the bytes before the
     * first zero.
     */
    @com.sun.jna.Structure.FieldOrder({"sysname", "nodename", "release", "version", "machine", "domainname"})
    class utsname extends Structure {
        public byte[] sysname = new byte[65];
        public byte[] nodename = new byte[65];
        public byte[] release = new byte[65];
        public byte[] version = new byte[65];
        public byte[] machine = new byte[65];
        public byte[] domainname = new byte[65];
    }

    /**
     * Filled in by localtime; the ranges are given beside each field.
     */
    @com.sun.jna.Structure.FieldOrder({"tm_sec", "tm_min", "tm_hour", "tm_mday", "tm_mon", "tm_year", "tm_wday", "tm_yday", "tm_isdst"})
    class tm extends Structure {
        public int tm_sec;    /* seconds after the minute [0-60] */
        public int tm_min;	/* minutes after the hour [0-59] */
        public int tm_hour;	/* hours since midnight [0-23] */
        public int tm_mday;	/* day of the month [1-31] */
        public int tm_mon;	/* months since January [0-11] */
        public int tm_year;	/* years since 1900 */
        public int tm_wday;	/* days since Sunday [0-6] */
        public int tm_yday;	/* days since January 1 [0-365] */
        public int tm_isdst;	/* Daylight Savings Time flag */

        public tm() {
            super();
        }
    }
}
