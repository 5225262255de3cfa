/*
 * Declares the native operations each platform class supplies. They cover chmod, chown and link
 * calls returning libc-style ints, lstat and statvfs snapshots, process and user ids, uname, and
 * the open-files limit. st_mode type tests are also part of it.
 */
package com.ixlatra.jna;

import com.ixlatra.jna.types.Rlimit;
import com.ixlatra.jna.types.Stat;
import com.ixlatra.jna.types.Statvfs;
import com.ixlatra.jna.types.Utsname;

import java.io.File;

public interface Platform {

	int chmod(String path, int mode);

	int chown(String path, int owner, int group);

	int getgid();

	int getpid();

	int getuid();

	int lchown(String path, int owner, int group);

	int link(String src, String link);

	Stat lstat(String path);

	String readlink(String path);

	Statvfs statvfs(String path);

	int symlink(String src, String link);

	Utsname uname() throws PlatformException;

	int unlink(String path);

	boolean isSpecialFile(File file);

	boolean isSymlink(File file);

	Rlimit getOpenFilesLimit();

	boolean isRegularFile(int st_mode);

	boolean isDirectory(int st_mode);

	boolean isSymlink(int st_mode);

}
