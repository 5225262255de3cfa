/*
 * Binds the OpenSolaris C library through JNA and implements Platform on top of it. lstat maps the
 * Solaris stat layout, including its file-system type name, into Stat, with times converted
 * through localtime. uname splits a raw buffer of NUL-terminated strings into five Utsname fields.
 * getrlimit and getOpenFilesLimit use this class's own Rlimit numbering, and isSymlink reuses the
 * shared st_mode test. Failures are logged with errno, and lookups return null when they fail.
 */
package com.ixlatra.jna;

import com.ixlatra.jna.libc.OpenSolarisLibc;
import com.ixlatra.jna.types.Stat;
import com.ixlatra.jna.types.Statvfs;
import com.ixlatra.jna.types.Utsname;
import com.sun.jna.Memory;
import com.sun.jna.Native;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class OpenSolarisPlatform extends AbstractPlatform {
    private static final Logger log =
        Logger.getLogger(OpenSolarisPlatform.class.getName());

    /**
     * Values go to getrlimit unchanged, so they must match the OpenSolaris resource numbers; here
     * RLIMIT_NOFILE is 5.
     */
    enum Rlimit {
        RLIMIT_CPU(0),
        RLIMIT_FSIZE(1),
        RLIMIT_DATA(2),
        RLIMIT_STACK(3),
        RLIMIT_CORE(4),
        RLIMIT_NOFILE(5);

        private final int value;

        private Rlimit(int v) {
            this.value = v;
        }

        public int getValue() {
            return this.value;
        }
    };

    /**
     * Assigned once in the constructor; every native call in this class goes through it.
     */
    private final OpenSolarisLibc lib;

    protected OpenSolarisPlatform() {
        // Native.loadLibrary throws UnsatisfiedLinkError if libc cannot be loaded, so construction
        // fails.
        lib = (OpenSolarisLibc) Native.loadLibrary("c", OpenSolarisLibc.class);
    }

    /*
     * (non-Javadoc)
     * @see com.ixlatra.jna.Platform#getgid()
     */
    public int getgid() {
        return lib.getgid();
    }

    /*
     * (non-Javadoc)
     * @see com.ixlatra.jna.Platform#getpid()
     */
    public int getpid() {
        return lib.getpid();
    }

    /*
     * (non-Javadoc)
     * @see com.ixlatra.jna.Platform#getuid()
     */
    public int getuid() {
        return lib.getuid();
    }

    /*
     * (non-Javadoc)
     * @see com.ixlatra.jna.Platform#chmod(java.lang.String, int)
     */
    public int chmod(String path, int mode) {
        // - placeholder
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see com.ixlatra.jna.Platform#chown(java.lang.String, int, int)
     */
    public int chown(String path, int owner, int group) {
        // - placeholder
        return 0;
    }

    
	/**
	 * rlim_cur and rlim_max go straight into Rlimit; a nonzero return logs errno and yields null.
	 */
	public com.ixlatra.jna.types.Rlimit getrlimit(Rlimit resource) {
		OpenSolarisLibc.rlimit struct = new OpenSolarisLibc.rlimit();
		int rv = lib.getrlimit(resource.getValue(), struct);
		if (rv != 0) {
			int errno = Native.getLastError();
			log.warning("Error in getrlimit() for resource=" + resource + ", " + errno);
			return null;
		}
		return new com.ixlatra.jna.types.Rlimit(struct.rlim_cur, struct.rlim_max);
	}

	
    /*
     * (non-Javadoc)
     * @see com.ixlatra.jna.Platform#lchown(java.lang.String, int, int)
     */
    public int lchown(String path, int owner, int group) {
        // - placeholder
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see com.ixlatra.jna.Platform#link(java.lang.String, java.lang.String)
     */
    public int link(String src, String link) {
        // - placeholder
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see com.ixlatra.jna.Platform#lstat(java.lang.String)
     */
    public Stat lstat(String path) {
        File file = new File(path);

        OpenSolarisLibc.stat info = new OpenSolarisLibc.stat();
        // lstat does not follow a final symlink, so a link's own metadata is returned.
        int rv = lib.lstat(file.getAbsolutePath(), info);
        if (rv == 0) {
            // The time fields here are st_atim, st_ctim and st_mtim. Each passes through
            // localtime, and tm_year + 1900 with zero-based tm_mon builds a GregorianCalendar in
            // the default zone, keeping whole seconds.
            OpenSolarisLibc.tm tm_result = lib.localtime(info.st_atim);
            GregorianCalendar atime = new GregorianCalendar(1900+tm_result.tm_year, tm_result.tm_mon, tm_result.tm_mday, tm_result.tm_hour, tm_result.tm_min, tm_result.tm_sec);

            tm_result = lib.localtime(info.st_ctim);
            GregorianCalendar ctime = new GregorianCalendar(1900+tm_result.tm_year, tm_result.tm_mon, tm_result.tm_mday, tm_result.tm_hour, tm_result.tm_min, tm_result.tm_sec);

            tm_result = lib.localtime(info.st_mtim);
            GregorianCalendar mtime = new GregorianCalendar(1900+tm_result.tm_year, tm_result.tm_mon, tm_result.tm_mday, tm_result.tm_hour, tm_result.tm_min, tm_result.tm_sec);


            // st_mode is a JNA integer type here and is widened with longValue; st_fstype becomes
            // a String through Native.toString, which stops at its NUL, and goes in as a
            // fourteenth constructor argument.
            return new Stat(info.st_dev.longValue(), 
            				info.st_ino.longValue(), 
            				info.st_mode.longValue(), 
            				info.st_nlink, 
            				info.st_uid, 
            				info.st_gid, 
            				info.st_rdev.longValue(),
            				info.st_size.longValue(), 
            				info.st_blksize.longValue(),
            				info.st_blocks.longValue(),
            				atime.getTime(),
            				ctime.getTime(),
            				mtime.getTime(),
            				Native.toString(info.st_fstype));
        }
        // Failure returns null, logged at FINER only when the file exists.
        int errno = Native.getLastError();
        if (file.exists()) {
            log.finer("Error in lstat() for file=" + file + ", " + errno);
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.ixlatra.jna.Platform#readlink(java.lang.String)
     */
    public String readlink(String path) {
        // - placeholder
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.ixlatra.jna.Platform#statvfs(java.lang.String)
     */
    public Statvfs statvfs(String path) {
        // - placeholder
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.ixlatra.jna.Platform#symlink(java.lang.String, java.lang.String)
     */
    public int symlink(String src, String link) {
        // Paths go to symlink unchanged; rv is 0 or -1, and every failure logs errno.
        int rv = lib.symlink(src, link);
        if (rv != 0) {
            int errno = Native.getLastError();
            log.warning("Error in symlink() for actualFilePath=" + src +
                        ", softLinkPath=" + link + ", " + errno);
        }
        return rv;
    }

    /*
     * (non-Javadoc)
     * @see com.ixlatra.jna.Platform#uname()
     */
    public Utsname uname() throws PlatformException {
        // Allocates 256*5+5 = 1285 bytes for uname to fill; the loop below reads that buffer back
        // as NUL-terminated strings.
        Memory mem = new Memory(256*5 + 5);
        lib.uname(mem);

        List<String> tmp = new LinkedList<String>();
        int offset = 0;
        String str = null;

        for (int counter = 0; counter < 5; counter++) {
            // Each read moves offset past the string and its NUL, and empty reads repeat, so runs
            // of NUL padding between fields are passed over. Example: bytes "abc\0\0\0de\0" give
            // "abc" with offset 6, then two empty reads move it to 8, and "de" follows.
            do {
                str = mem.getString(offset);
                offset += str.length() + 1;
            } while (str.equals(""));
            tmp.add(str);
        }

        if (tmp.size() != 5) {
            throw new PlatformException("Extracted " + tmp.size() +
                                        " fields for utsname struct, expected exactly five");
        }

        return new Utsname(tmp.get(0), tmp.get(1), tmp.get(2), tmp.get(3), tmp.get(4));
    }

    /*
     * (non-Javadoc)
     * @see com.ixlatra.jna.Platform#unlink(java.lang.String)
     */
    public int unlink(String path) {
        // - placeholder 
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see com.ixlatra.jna.Platform#isSpecialFile(java.io.File)
     */
    public boolean isSpecialFile(File file) {
        // - placeholder
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.ixlatra.jna.Platform#isSymlink(java.io.File)
     */
    public boolean isSymlink(File file) {
        // lstat tests the link itself; st_mode is narrowed with intValue for the shared mode
        // check, and failure gives false.
        OpenSolarisLibc.stat info = new OpenSolarisLibc.stat();
        int rv = lib.lstat(file.getAbsolutePath(), info);
        if (rv == 0) {
            return isSymlink(info.st_mode.intValue());
        }
        return false;
    }

    /**
     * Null when getrlimit fails.
     */
    public com.ixlatra.jna.types.Rlimit getOpenFilesLimit() {
        return getrlimit(Rlimit.RLIMIT_NOFILE);
    }

}
