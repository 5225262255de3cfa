/*
 * Binds the OpenSolaris event-port API through JNA, along with stat, uname, getrlimit and
 * localtime. port_create makes a port, and port_associate registers either a file descriptor or a
 * file_obj_t with it. port_get and port_getn then return port_event records, whose portev_object
 * points back at the file object. The enums carry the native numeric values these calls expect.
 */
package com.ixlatra.jna.libc;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

public interface OpenSolarisLibc extends Libc {

    /**
     * Only the two errno values the port code compares against are listed: ENOENT (2) and ETIME
     * (62).
     */
    enum Errno {
        ENOENT(2),
        ETIME(62);

        private final int val;

        Errno(int val) {
            this.val = val;
        }

        public int getValue() {
            return val;
        }
    };

    /**
     * Passed as the source argument of port_associate and port_dissociate, and compared against
     * portev_source in returned events.
     */
    enum EventPortSource {
        PORT_SOURCE_FD(4),
        PORT_SOURCE_FILE(7);

        private final int val;

        EventPortSource(int val) {
            this.val = val;
        }

        public int getValue() {
            return val;
        }
    };

    /**
     * Bit flags that are OR-ed through getValue into the events mask. For example FILE_MODIFIED |
     * FILE_ATTRIB = 0x2 | 0x4 = 0x6.
     */
    enum FileEvent {
        FILE_ACCESS(0x00000001),
        FILE_MODIFIED(0x00000002),
        FILE_ATTRIB(0x00000004),
        FILE_NOFOLLOW(0x10000000),

        FILE_DELETE(0x00000010),
        FILE_RENAME_TO(0x00000020),
        FILE_RENAME_FROM(0x00000040),

        /**
         * Mount-related conditions, kept in high bits well clear of the per-file change flags.
         */
        UNMOUNTED(0x20000000),
        MOUNTEDOVER(0x40000000);

        private final int val;

        FileEvent(int val) {
            this.val = val;
        }

        public int getValue() {
            return val;
        }
    };

    int stat(String path, stat buf);

    int lstat(String path, stat buf);

    int getrlimit(int resource, rlimit rlim);

    int uname(Memory buf);

    tm localtime(timespec_t time);

    int port_create();

    /**
     * Overload for sources identified by an int such as a file descriptor, with a pointer as user
     * data.
     */
    int port_associate(int port, int source, int object, int events, Pointer usr);

    /**
     * Overload for PORT_SOURCE_FILE. JNA passes the file_obj_t by pointer, and usr is an int value
     * returned in portev_user.
     */
    int port_associate(int port, int source, file_obj_t object, int events, int usr);

    int port_dissociate(int port, int source, Pointer object);

    int port_dissociate(int port, int source, file_obj_t object);

    /**
     * Waits up to the given timeout for one event and fills pe with it.
     */
    int port_get(int port, port_event pe, timespec_t time);

    /**
     * Fills at most max entries of pe; nget carries the count requested on input and receives the
     * count delivered.
     */
    int port_getn(int port, port_event[] pe, int max, IntByReference nget, timespec_t time);

    @com.sun.jna.Structure.FieldOrder({"tv_sec", "tv_nsec"})
    class timespec_t extends Structure {
        public NativeLong tv_sec;
        public NativeLong tv_nsec;
    }

    @com.sun.jna.Structure.FieldOrder({"rlim_cur", "rlim_max"})
    class rlimit extends Structure {
        public int rlim_cur;
        public int rlim_max;
    }

    @com.sun.jna.Structure.FieldOrder({"st_dev", "pad11", "pad12", "pad13", "st_ino", "st_mode", "st_nlink", "st_uid", "st_gid", "st_rdev", "pad21", "pad22", "st_size", "pad31", "st_atim", "st_mtim", "st_ctim", "st_blksize", "st_blocks", "st_fstype", "pad41", "pad42", "pad43", "pad44", "pad45", "pad46", "pad47", "pad48"})
    class stat extends Structure {
        public NativeLong st_dev;
        public NativeLong pad11;
        public NativeLong pad12;
        public NativeLong pad13;
        public NativeLong st_ino;
        public NativeLong st_mode;
        public short st_nlink;
        public int st_uid;
        public int st_gid;
        public NativeLong st_rdev;
        public NativeLong pad21;
        public NativeLong pad22;
        public NativeLong st_size;
        public NativeLong pad31;
        public timespec_t st_atim;
        public timespec_t st_mtim;
        public timespec_t st_ctim;
        public NativeLong st_blksize;
        public NativeLong st_blocks;
        public byte[] st_fstype = new byte[16];
        public NativeLong pad41;
        public NativeLong pad42;
        public NativeLong pad43;
        public NativeLong pad44;
        public NativeLong pad45;
        public NativeLong pad46;
        public NativeLong pad47;
        public NativeLong pad48;
    }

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

    /**
     * fo_name is a Java String, which JNA passes as a native char pointer to the watched path.
     */
    @com.sun.jna.Structure.FieldOrder({"fo_atime", "fo_mtime", "fo_ctime", "fo_pad1", "fo_pad2", "fo_pad3", "fo_name"})
    public class file_obj_t extends Structure {
        public timespec_t fo_atime;
        public timespec_t fo_mtime;
        public timespec_t fo_ctime;
        public int fo_pad1;
        public int fo_pad2;
        public int fo_pad3;
        public String fo_name;
    };

    /**
     * ByReference makes a field of this type a pointer in native memory rather than an embedded
     * struct.
     */
    public class file_obj_t_ref extends file_obj_t implements Structure.ByReference {
    }

    /**
     * portev_object is a pointer to the file object that raised the event, typed through
     * file_obj_t_ref.
     */
    @com.sun.jna.Structure.FieldOrder({"portev_events", "portev_source", "portev_pad", "portev_object", "portev_user"})
    public class port_event extends Structure {
        public int portev_events;
        public short portev_source;
        public short portev_pad;
        public file_obj_t_ref portev_object;
        public int portev_user;
    };

}
