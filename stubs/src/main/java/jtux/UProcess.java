/*
 * Stand-in for jtux's UProcess (the jtux POSIX-for-Java library, which no package registry serves), with only the
 * members the program uses. It calls the C library through JNA.
 */
package jtux;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

public class UProcess {

    /** getrlimit(2) limits */
    public static class s_rlimit {
        public long rlim_cur;
        public long rlim_max;
    }

    /** struct rlimit: two rlim_t, the size of a C long on the platforms served */
    @Structure.FieldOrder({ "rlim_cur", "rlim_max" })
    public static class RlimitStruct extends Structure {
        public NativeLong rlim_cur;
        public NativeLong rlim_max;
    }

    interface CLibrary extends Library {
        int getuid();

        int getgid();

        int getpid();

        int getrlimit(int resource, RlimitStruct rlim);
    }

    private static CLibrary libc;

    private static synchronized CLibrary libc() {
        if (libc == null) {
            libc = Native.load("c", CLibrary.class);
        }
        return libc;
    }

    public static long getuid() {
        return libc().getuid() & 0xffffffffL;
    }

    public static long getgid() {
        return libc().getgid() & 0xffffffffL;
    }

    public static long getpid() {
        return libc().getpid();
    }

    public static void getrlimit(int resource, s_rlimit rl) throws UErrorException {
        RlimitStruct s = new RlimitStruct();
        if (libc().getrlimit(resource, s) != 0) {
            throw new UErrorException("getrlimit failed", Native.getLastError(), null);
        }
        rl.rlim_cur = s.rlim_cur.longValue();
        rl.rlim_max = s.rlim_max.longValue();
    }
}
