/*
 * Calls the Darwin C library through a JNA interface and reports failures by logging errno instead
 * of throwing. Most wrappers return libc's own result, while lstat, statvfs, readlink and
 * getrlimit return null on failure. Calls that take a path usually resolve it to an absolute path
 * first, and several of them log a failure only when the file still exists, so a missing path
 * fails quietly. lstat copies the native stat into a Stat and turns its times into Dates through
 * localtime. getrlimit backs getOpenFilesLimit, and the st_mode tests come from AbstractPlatform.
 */
package com.ixlatra.jna;

import com.ixlatra.jna.libc.DarwinLibc;
import com.ixlatra.jna.types.Stat;
import com.ixlatra.jna.types.Statvfs;
import com.ixlatra.jna.types.Utsname;
import com.sun.jna.Memory;
import com.sun.jna.Native;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DarwinPlatform extends AbstractPlatform {

	private static final Logger log = Logger.getLogger(DarwinPlatform.class.getName());

	/**
	 * Each value goes straight to getrlimit as a resource number, so it must match this platform's
	 * C headers; RLIMIT_NOFILE is 8 here.
	 */
	enum Rlimit {
		RLIMIT_CPU(0), RLIMIT_FSIZE(1), RLIMIT_DATA(2), RLIMIT_STACK(3), RLIMIT_CORE(4), RLIMIT_NOFILE(8);

		private final int value;

		private Rlimit(int v) {
			value = v;
		}

		public int getValue() {
			return value;
		}

	};

	/**
	 * JNA binds the C library once per instance, and every native call below goes through this
	 * proxy; if the library cannot be loaded, construction fails with an UnsatisfiedLinkError.
	 */
	private final DarwinLibc lib = (DarwinLibc) Native.loadLibrary("c", DarwinLibc.class);

	protected DarwinPlatform() {
	}

	@Override
	public int getgid() {
		return lib.getgid();
	}

	@Override
	public int getpid() {
		return lib.getpid();
	}

	@Override
	public int getuid() {
		return lib.getuid();
	}

	/**
	 * Fills a fresh rlimit struct for the resource and copies its soft limit (rlim_cur) and hard
	 * limit (rlim_max) into the shared Rlimit type; a nonzero return logs errno and yields null,
	 * so callers such as getOpenFilesLimit must handle null.
	 */
	public com.ixlatra.jna.types.Rlimit getrlimit(Rlimit resource) {
		DarwinLibc.rlimit struct = new DarwinLibc.rlimit();
		int rv = lib.getrlimit(resource.getValue(), struct);
		if (rv != 0) {
			// errno is read right after the failing call, before another native call can overwrite
			// it.
			int errno = Native.getLastError();
			log.warning("Error in getrlimit() for resource=" + resource + ", " + errno);
			return null;
		}
		return new com.ixlatra.jna.types.Rlimit(struct.rlim_cur, struct.rlim_max);
	}

	/**
	 * Returns libc's result, 0 or -1; the errno is only logged, and only when the file exists.
	 */
	@Override
	public int chmod(String path, int mode) {
		File file = new File(path);
		int rv = lib.chmod(file.getAbsolutePath(), mode);
		if (rv != 0) {
			int errno = Native.getLastError();
			if (file.exists()) {
				log.warning("Error in chmod() for file=" + file + ", " + errno);
			}
		}
		return rv;
	}

	/**
	 * Unlike chmod and lchown, a failure returns the errno value itself instead of -1, so callers
	 * get a positive code on error.
	 */
	@Override
	public int chown(String path, int owner, int group) {
		File file = new File(path);
		int rv = lib.chown(file.getAbsolutePath(), owner, group);
		if (rv != 0) {
			int errno = Native.getLastError();
			if (file.exists()) {
				log.warning("Error in chown() for file=" + file + ", " + errno);
			}
			return errno;
		}
		return rv;
	}

	/**
	 * Acts on a symlink itself rather than its target, and like chmod returns -1 on failure.
	 */
	@Override
	public int lchown(String path, int owner, int group) {
		File file = new File(path);
		int rv = lib.lchown(file.getAbsolutePath(), owner, group);
		if (rv != 0) {
			int errno = Native.getLastError();
			if (file.exists()) {
				log.warning("Error in chown() for file=" + file + ", " + errno);
			}
		}
		return rv;
	}

	/**
	 * Both paths go to libc as given, not made absolute, so relative paths resolve against the
	 * process working directory; every failure is logged, even for missing paths.
	 */
	@Override
	public int link(String src, String link) {
		int rv = lib.link(src, link);
		if (rv != 0) {
			int errno = Native.getLastError();
			log.warning("Exception in link() for actualFilePath=" + src + ", linkPath=" + link + ", " + errno);
		}
		return rv;
	}

	/**
	 * At most 1024 bytes of the link target are read; rv is the byte count, so only those bytes
	 * are decoded, using the default charset; -1 yields null.
	 */
	@Override
	public String readlink(String path){
		File file = new File(path);
		Memory memory = new Memory(1024);
		int rv = lib.readlink(file.getAbsolutePath(), memory, 1024);
		if (rv == -1) {
			int errno = Native.getLastError();
			if (file.exists()) {
				log.warning("Exception in readlink() for file=" + file + ", " + errno);
			}
			return null;
		}
		return new String(memory.getByteArray(0, rv));
	}

	@Override
	public int symlink(String src, String link) {
		int rv = lib.symlink(src, link);
		if (rv != 0) {
			int errno = Native.getLastError();
			log.warning("Exception in symlink() for actualFilePath=" + src + ", softLinkPath=" + link + ", " + errno);
		}
		return rv;
	}

	@Override
	public int unlink(String path) {
		// Failures log at INFO rather than WARNING.
		int rv = lib.unlink(path);
		if (rv != 0) {
			int errno = Native.getLastError();
			log.log(Level.INFO, "Exception in unlink() for softLinkPath=" + path + ", " + errno);
		}
		return rv;
	}

	/**
	 * On success each of the three timestamps goes through localtime and into a GregorianCalendar
	 * in the default time zone, keeping whole seconds only; tm_year counts from 1900 and tm_mon
	 * from 0, the same zero-based month GregorianCalendar takes.
	 */
	@Override
	public Stat lstat(String path) {
		File file = new File(path);
		DarwinLibc.stat info = new DarwinLibc.stat();
		int rv = lib.lstat(file.getAbsolutePath(), info);
		if (rv == 0) {
			DarwinLibc.tm result = lib.localtime(info.st_atime);
			GregorianCalendar atime = new GregorianCalendar(1900 + result.tm_year, result.tm_mon, result.tm_mday,
					result.tm_hour, result.tm_min, result.tm_sec);
			result = lib.localtime(info.st_ctime);
			GregorianCalendar ctime = new GregorianCalendar(1900 + result.tm_year, result.tm_mon, result.tm_mday,
					result.tm_hour, result.tm_min, result.tm_sec);
			result = lib.localtime(info.st_mtime);
			GregorianCalendar mtime = new GregorianCalendar(1900 + result.tm_year, result.tm_mon, result.tm_mday,
					result.tm_hour, result.tm_min, result.tm_sec);
			return new Stat(info.st_dev, info.st_ino, info.st_mode, info.st_nlink, info.st_uid, info.st_gid,
					info.st_rdev, info.st_size, info.st_blksize, info.st_blocks, atime.getTime(), ctime.getTime(),
					mtime.getTime());
		}
		// Failure returns null and logs only at FINER, and only for an existing file.
		int errno = Native.getLastError();
		if (file.exists()) {
			log.finer("Error in lstat() for file=" + file + ", " + errno);
		}
		return null;
	}

	@Override
	public Statvfs statvfs(String path) {
		File file = new File(path);
		DarwinLibc.statvfs vfs = new DarwinLibc.statvfs();
		int rv = lib.statvfs(file.getAbsolutePath(), vfs);
		if (rv == 0) {
			return new Statvfs(vfs.f_frsize.longValue(), vfs.f_blocks, vfs.f_bavail, vfs.f_bfree,
					vfs.f_namemax.longValue(), vfs.f_favail);
		}

		int errno = Native.getLastError();
		if (file.exists()) {
			// For errno 75, which the log calls value too large, an existing file gets a Statvfs
			// with fragment size 4096, 1024^5 = 1,125,899,906,842,624 blocks total and available,
			// and zero for the rest; the (long) cast on the first factor keeps the product in
			// long, since in int it would wrap to 0.
			if (errno == 75) {
				log.info("Value too large for statfvs structure, using dummy data for " + file + ", e=" + errno);
				return new Statvfs(4096, (long) 1024 * 1024 * 1024 * 1024 * 1024, (long) 1024 * 1024 * 1024 * 1024
						* 1024, 0L, 0L, 0L);
			}
			log.warning("Exception in statvfs() for file=" + file + ", " + errno);
		}
		return null;
	}

	@Override
	public Utsname uname() {
		// - placeholder
		return null;
	}

	/**
	 * lstat judges a symlink as itself, not by its target; any lstat failure, including a missing
	 * file, gives false.
	 */
	@Override
	public boolean isSpecialFile(File file) {
		DarwinLibc.stat info = new DarwinLibc.stat();
		int rv = lib.lstat(file.getAbsolutePath(), info);
		if (rv == 0) {
			return isSpecialFile(info.st_mode);
		}
		return false;
	}

	/**
	 * Same lstat-based test as isSpecialFile, false when lstat fails.
	 */
	@Override
	public boolean isSymlink(File file) {
		DarwinLibc.stat info = new DarwinLibc.stat();
		int rv = lib.lstat(file.getAbsolutePath(), info);
		if (rv == 0) {
			return isSymlink(info.st_mode);
		}
		return false;
	}

	/**
	 * Null when getrlimit fails.
	 */
	@Override
	public com.ixlatra.jna.types.Rlimit getOpenFilesLimit() {
		return getrlimit(Rlimit.RLIMIT_NOFILE);
	}

}
