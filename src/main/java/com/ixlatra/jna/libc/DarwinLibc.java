/*
 * Declares the Darwin libc calls used through JNA, namely statvfs, lstat, getrlimit and localtime,
 * together with Structure classes whose declared field order and Java types set the native memory
 * layout that each call reads from or writes into.
 */
package com.ixlatra.jna.libc;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

public interface DarwinLibc extends Libc {

    /**
     * Fills buf with the file system statistics for path; the int return follows the usual libc
     * convention of 0 on success and -1 on failure.
     */
    int statvfs(String path, statvfs buf);

    tm localtime(timespec time);

    /**
     * NativeLong fields take the platform's C long width, so the struct is 16 bytes on a 64-bit
     * JVM.
     */
    @com.sun.jna.Structure.FieldOrder({"tv_sec", "tv_nsec"})
    class timespec extends Structure {
        public NativeLong tv_sec;
        public NativeLong tv_nsec;

        public timespec() {
            super();
        }
    }

    /**
     * lstat reports on a symbolic link itself rather than on its target.
     */
    int lstat(String path, stat buf);

    /**
     * Both limits are mapped as 64-bit Java longs.
     */
    @com.sun.jna.Structure.FieldOrder({"rlim_cur", "rlim_max"})
    class rlimit extends Structure {
        public long rlim_cur;
        public long rlim_max;

        public rlimit() {
            super();
        }
    }

    int getrlimit(int resource, rlimit rlim);

    @com.sun.jna.Structure.FieldOrder({"st_dev", "st_ino", "st_mode", "st_nlink", "st_uid", "st_gid", "st_rdev", "st_atime", "st_mtime", "st_ctime", "st_size", "st_blocks", "st_blksize", "st_flags", "st_gen", "st_lspare", "st_qspare"})
    class stat extends Structure {
        public int  st_dev;
        public int  st_ino;
        // Mapped as a signed short, so modes with the high bit set read as negative. Masking still
        // works after widening: 0120777 (0xA1FF) becomes 0xFFFFA1FF, and & S_IFMT gives 0xA000,
        // which equals S_IFLNK.
        public short st_mode;
        public short st_nlink;
        public int  st_uid;
        public int  st_gid;
        public short st_rdev;
        public timespec st_atime;
        public timespec st_mtime;
        public timespec st_ctime;
        public long st_size;
        public long st_blocks;
        public int  st_blksize;
        public NativeLong st_flags;
        public NativeLong st_gen;
        public int st_lspare;
        public NativeLong st_qspare;

        public stat() {
            super();
        }
    }

    /**
     * The block and file counters are mapped as 32-bit ints, while the sizes, id and flags use
     * NativeLong.
     */
    @com.sun.jna.Structure.FieldOrder({"f_bsize", "f_frsize", "f_blocks", "f_bfree", "f_bavail", "f_files", "f_ffree", "f_favail", "f_fsid", "f_flag", "f_namemax"})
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
        public NativeLong f_flag;
        public NativeLong f_namemax;

        public statvfs() {
            super();
        }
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
