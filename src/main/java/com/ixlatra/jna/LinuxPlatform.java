/*
 * Wraps glibc on Linux through JNA with the same conventions as the Darwin class: errors are
 * logged with errno, and lookups return null or libc's own result. It adds Linux-only calls for
 * inotify, descriptor read and close, and the glibc version. Stat lookups go through __lxstat. The
 * file-type checks pick the stat or stat64 layout by SystemProperties.isArch64bit(). uname returns
 * a LinuxUtsname that also carries the domain name.
 */
package com.ixlatra.jna;

import com.ixlatra.jna.libc.LinuxLibc;
import com.ixlatra.jna.types.Stat;
import com.ixlatra.jna.types.Statvfs;
import com.ixlatra.jna.types.Utsname;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.Memory;
import com.sun.jna.Native;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LinuxPlatform extends AbstractPlatform {

	private static final Logger log = Logger.getLogger(LinuxPlatform.class
			.getName());

	/**
	 * RLIMIT_NOFILE is 7 here, 8 on Darwin and 5 on Solaris. The values go straight to getrlimit
	 * and must match this platform's C headers.
	 */
	enum Rlimit {
		RLIMIT_CPU(0), RLIMIT_FSIZE(1), RLIMIT_DATA(2), RLIMIT_STACK(3), RLIMIT_CORE(
				4), RLIMIT_RSS(5), RLIMIT_NOFILE(7);

		private final int value;

		private Rlimit(int v) {
			value = v;
		}

		public int getValue() {
			return value;
		}

	};

	/**
	 * An inner, non-static class, so each instance keeps a reference to its enclosing
	 * LinuxPlatform; it adds a domain name field to Utsname.
	 */
	class LinuxUtsname extends Utsname {
		protected final String domainname;

		public LinuxUtsname(String sysname, String nodename,
				String release, String version, String machine,
				String domainname) {
			super(sysname, nodename, release, version, machine);

			this.domainname = domainname;
		}

		public String getDomainName() {
			return domainname;
		}

		@Override
		public String toString() {
			return super.toString() + ", domainname: " + getDomainName();
		}
	}

	/**
	 * Loaded once per instance; all native calls in this class go through it, and a library that
	 * cannot be loaded makes construction fail.
	 */
	private final LinuxLibc lib = (LinuxLibc) Native.loadLibrary("c",
			LinuxLibc.class);

	protected LinuxPlatform() {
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
	 * Here rlim_cur and rlim_max are JNA integer types, so longValue() converts them; a nonzero
	 * return logs errno and yields null.
	 */
	public com.ixlatra.jna.types.Rlimit getrlimit(Rlimit resource) {
		LinuxLibc.rlimit struct = new LinuxLibc.rlimit();
		int rv = lib.getrlimit(resource.getValue(), struct);
		if (rv != 0) {
			int errno = Native.getLastError();
			log.warning("Error in getrlimit() for resource=" + resource + ", "
					+ errno);
			return null;
		}
		return new com.ixlatra.jna.types.Rlimit(struct.rlim_cur.longValue(),
				struct.rlim_max.longValue());
	}

	/**
	 * Both overloads call __lxstat with a fixed first argument of 1, and the struct type decides
	 * which layout gets filled; 0 means success.
	 */
	private int lstat(String path, LinuxLibc.stat stat) {
		return lib.__lxstat(1, path, stat);
	}

	private int lstat(String path, LinuxLibc.stat64 stat) {
		return lib.__lxstat(1, path, stat);
	}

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
	 * On failure returns errno itself, not -1, unlike chmod and lchown here.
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

	@Override
	public int link(String src, String link) {
		int rv = lib.link(src, link);
		if (rv != 0) {
			int errno = Native.getLastError();
			log.warning("Error in link() for actualFilePath=" + src + ", linkPath=" + link + ", " + errno);
		}
		return rv;
	}

	/**
	 * The target goes into a 1024-byte buffer, so at most 1024 bytes come back; -1 yields null.
	 */
	@Override
	public String readlink(String path) {
		File file = new File(path);
		Memory memory = new Memory(1024);
		int rv = lib.readlink(file.getAbsolutePath(), memory, 1024);
		if (rv == -1) {
			int errno = Native.getLastError();
			if (file.exists()) {
				log.warning("Error in readlink() for file=" + file + ", " + errno);
			}
			return null;
		}
		// readlink adds no terminating NUL, so only the first rv bytes are kept.
		return new String(memory.getByteArray(0, rv));
	}

	@Override
	public int symlink(String src, String link) {
		int rv = lib.symlink(src, link);
		if (rv != 0) {
			int errno = Native.getLastError();
			log.warning("Error in symlink() for actualFilePath=" + src + ", softLinkPath=" + link + ", " + errno);
		}
		return rv;
	}

	@Override
	public int unlink(String path) {
		// The path is passed unchanged, and failures log at INFO.
		int rv = lib.unlink(path);
		if (rv != 0) {
			int errno = Native.getLastError();
			log.log(Level.INFO, "Exception in unlink() for softLinkPath=" + path + ", " + errno);
		}
		return rv;
	}

	/**
	 * Uses the stat layout through the private overload. Each timestamp passes through localtime,
	 * and tm_year + 1900 with zero-based tm_mon feeds GregorianCalendar in the default zone,
	 * keeping whole seconds. The JNA integer fields are widened with longValue.
	 */
	@Override
	public Stat lstat(String path) {
		File file = new File(path);
		LinuxLibc.stat info = new LinuxLibc.stat();
		int rv = lstat(file.getAbsolutePath(), info);
		if (rv == 0) {
			LinuxLibc.tm result = lib.localtime(info.st_atime);
			GregorianCalendar atime = new GregorianCalendar(1900
					+ result.tm_year, result.tm_mon, result.tm_mday,
					result.tm_hour, result.tm_min, result.tm_sec);
			result = lib.localtime(info.st_ctime);
			GregorianCalendar ctime = new GregorianCalendar(1900
					+ result.tm_year, result.tm_mon, result.tm_mday,
					result.tm_hour, result.tm_min, result.tm_sec);
			result = lib.localtime(info.st_mtime);
			GregorianCalendar mtime = new GregorianCalendar(1900
					+ result.tm_year, result.tm_mon, result.tm_mday,
					result.tm_hour, result.tm_min, result.tm_sec);
			return new Stat(info.st_dev.longValue(), info.st_ino.longValue(),
					info.st_mode, info.st_nlink, info.st_uid, info.st_gid,
					info.st_rdev.longValue(), info.st_size.longValue(),
					info.st_blksize.longValue(), info.st_blocks.longValue(),
					atime.getTime(), ctime.getTime(), mtime.getTime());
		}
		// A missing file returns null with no log; an existing one logs at FINER.
		int errno = Native.getLastError();
		if (file.exists()) {
			log.finer("Error in lstat() for file=" + file + ", " + errno);
		}
		return null;
	}

	@Override
	public Statvfs statvfs(String path) {
		File file = new File(path);
		LinuxLibc.statvfs vfs = new LinuxLibc.statvfs();
		int rv = lib.statvfs(file.getAbsolutePath(), vfs);
		if (rv == 0) {
			return new Statvfs(vfs.f_frsize.longValue(), vfs.f_blocks,
					vfs.f_bavail, vfs.f_bfree, vfs.f_namemax.longValue(),
					vfs.f_favail);
		}
		int errno = Native.getLastError();
		if (file.exists()) {
			// errno 75 on an existing file yields a Statvfs with fragment size 4096, 1024^5 blocks
			// total and available, and zeros elsewhere; the leading (long) cast stops the product
			// wrapping to 0 in int.
			if (errno == 75) {
				log.info("Value too large for statfvs structure, using dummy data for " + file + ", e=" + errno);
				return new Statvfs(
						4096,
						(long) 1024 * 1024 * 1024 * 1024 * 1024,
						(long) 1024 * 1024 * 1024
								* 1024 * 1024, 0L, 0L, 0L);
			}
			log.warning("Error in statvfs() for file=" + file + ", " + errno);
		}
		return null;
	}

	@Override
	public Utsname uname() {
		LinuxLibc.utsname uts = new LinuxLibc.utsname();
		// A nonzero return logs errno and yields null.
		int rv = lib.uname(uts);
		if (rv != 0) {
			log.info("Error trying to get uname struct, error: "
					+ Native.getLastError());
			return null;
		}
		// Each array is read up to its terminating NUL and decoded with the default encoding.
		return new LinuxUtsname(Native.toString(uts.sysname), Native.toString(
				uts.nodename), Native.toString(uts.release),
				Native.toString(uts.version), Native.toString(uts.machine),
				Native.toString(uts.domainname));
	}

	@Override
	public boolean isSpecialFile(File file) {
		// stat64 is chosen when SystemProperties.isArch64bit() is true, stat otherwise; in both
		// cases lstat examines a symlink itself, and a failed call falls through to false.
		if (SystemProperties.isArch64bit()) {
			LinuxLibc.stat64 info = new LinuxLibc.stat64();
			int rv = lstat(file.getAbsolutePath(), info);
			if (rv == 0) {
				return isSpecialFile(info.st_mode);
			}
		} else {
			LinuxLibc.stat info = new LinuxLibc.stat();
			int rv = lstat(file.getAbsolutePath(), info);
			if (rv == 0) {
				return isSpecialFile(info.st_mode);
			}
		}
		return false;
	}

	@Override
	public boolean isSymlink(File file) {
		// Same layout choice and lstat behaviour as isSpecialFile.
		if (SystemProperties.isArch64bit()) {
			LinuxLibc.stat64 info = new LinuxLibc.stat64();
			int rv = lstat(file.getAbsolutePath(), info);
			if (rv == 0) {
				return isSymlink(info.st_mode);
			}
		} else {
			LinuxLibc.stat info = new LinuxLibc.stat();
			int rv = lstat(file.getAbsolutePath(), info);
			if (rv == 0) {
				return isSymlink(info.st_mode);
			}
		}
		return false;
	}

	@Override
	public com.ixlatra.jna.types.Rlimit getOpenFilesLimit() {
		return getrlimit(Rlimit.RLIMIT_NOFILE);
	}

	/**
	 * Returns a new inotify descriptor or -1. The caller owns it: add watches with
	 * inotifyAddWatch, read events with read, remove watches with inotifyRemoveWatch, then release
	 * it with close.
	 */
	public int inotifyInit() {
		return lib.inotify_init();
	}

	/**
	 * mask selects the event kinds; the returned watch descriptor, or -1, is the value
	 * inotifyRemoveWatch takes.
	 */
	public int inotifyAddWatch(int inotify, File file, int mask) {
		return lib.inotify_add_watch(inotify, file.getAbsolutePath(), mask);
	}

	public int inotifyRemoveWatch(int inotify, int wd) {
		return lib.inotify_rm_watch(inotify, wd);
	}

	public String getGlibcVersion() {
		// The version string glibc reports at run time.
		return lib.gnu_get_libc_version();
	}

	/**
	 * Reads up to count bytes into buff, so count must not exceed buff's size; returns bytes read,
	 * 0 at end of input, or -1.
	 */
	public int read(int fd, Memory buff, int count) {
		return lib.read(fd, buff, count);
	}

	public int close(int fd) {
		// Returns 0 on success or -1.
		return lib.close(fd);
	}

}
