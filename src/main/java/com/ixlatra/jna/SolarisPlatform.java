/*
 * Implements Platform for Solaris by calling libc through JNA. The id getters pass straight
 * through, getrlimit wraps the native rlimit struct, and uname parses the buffer filled by the
 * native call into five strings. The constructor is protected, so instances come from
 * PlatformFactory in this package.
 */
package com.ixlatra.jna;

import com.ixlatra.jna.libc.SolarisLibc;
import com.ixlatra.jna.types.Stat;
import com.ixlatra.jna.types.Statvfs;
import com.ixlatra.jna.types.Utsname;
import com.sun.jna.Memory;
import com.sun.jna.Native;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class SolarisPlatform extends AbstractPlatform {
    private static final Logger log = Logger.getLogger(SolarisPlatform.class.getName());

    /**
     * Each instance loads its own libc binding when it is constructed.
     */
    private final SolarisLibc lib = (SolarisLibc) Native.loadLibrary("c", SolarisLibc.class);

    /**
     * getValue(), not the ordinal, is the resource number handed to native getrlimit.
     */
    enum Rlimit {
        RLIMIT_CPU(0), RLIMIT_FSIZE(1), RLIMIT_DATA(2), RLIMIT_STACK(3), RLIMIT_CORE(4), RLIMIT_NOFILE(
                5);

        private final int value;

        private Rlimit(int v) {
            this.value = v;
        }

        public int getValue() {
            return value;
        }
    }

    protected SolarisPlatform() {
    }

    public int getgid() {
        return lib.getgid();
    }

    public int getpid() {
        return lib.getpid();
    }

    public int getuid() {
        return lib.getuid();
    }

    /**
     * On any nonzero return the errno is logged and null comes back, so callers such as
     * getOpenFilesLimit must check for null.
     */
    public com.ixlatra.jna.types.Rlimit getrlimit(Rlimit resource) {
        SolarisLibc.rlimit struct = new SolarisLibc.rlimit();

        int rv = lib.getrlimit(resource.getValue(), struct);
        if (rv != 0) {
            int errno = Native.getLastError();
            log.warning("Error in getrlimit() for resource=" + resource + ", " + errno);
            return null;
        }

        return new com.ixlatra.jna.types.Rlimit(struct.rlim_cur, struct.rlim_max);
    }

    public int chmod(String path, int mode) {
        return 0;
    }

    public int chown(String path, int owner, int group) {
        return 0;
    }

    public int lchown(String path, int owner, int group) {
        return 0;
    }

    public int link(String src, String link) {
        return 0;
    }

    public String readlink(String path) {
        return null;
    }

    public int symlink(String src, String link) {
        return 0;
    }

    public int unlink(String path) {
        return 0;
    }

    public Stat lstat(String path) {
        return null;
    }

    public Statvfs statvfs(String path) {
        return null;
    }

    public Utsname uname() throws PlatformException {
        Memory mem = new Memory(256 * 5 + 5);

        lib.uname(mem);

        List<String> tmp = new LinkedList<String>();
        int idx = 0;
        String str = null;
        for (int i = 0; i < 5; i++) {
            // Each read moves idx past the string and its terminator, and each empty read moves it
            // one byte through zero padding. With "abc" at offset 0 followed by zeros, idx goes to
            // 4, then up by one until the next non-zero byte starts a field. An empty field is
            // therefore skipped, and the following field takes its place.
            do {
                str = mem.getString(idx);
                idx += str.length() + 1;
            } while (str.equals(""));
            tmp.add(str);
        }

        if (tmp.size() != 5) {
            throw new PlatformException("Extracted " + tmp.size()
                    + " fields for utsname struct, expected exactly five");
        }

        return new Utsname(tmp.get(0), tmp.get(1), tmp.get(2), tmp.get(3), tmp.get(4));
    }

    public boolean isSpecialFile(File file) {
        return false;
    }

    public boolean isSymlink(File file) {
        return false;
    }

    public com.ixlatra.jna.types.Rlimit getOpenFilesLimit() {
        return this.getrlimit(Rlimit.RLIMIT_NOFILE);
    }
}
