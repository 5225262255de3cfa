/*
 * Static wrappers that report failure through return values instead of exceptions. stat and
 * statvfs go through jtux and return filled structures or null. Link, owner and mode changes use
 * java.nio.file and the unix attribute view. lchown leaves symbolic links unfollowed, while chmod
 * follows them.
 */
package com.renrilin.os.posix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import jtux.UErrorException;
import jtux.UFile;

/**
 * POSIX file calls (stat, statvfs, ownership, modes and links) for Mac, Linux and Solaris. Failures are logged and
 * reported as null or false.
 */
public class PosixFileCommands {

    private static final Logger log = Logger.getLogger(PosixFileCommands.class.getName());

    /**
     * @return the file's status without following a symbolic link, or null if it cannot be read
     */
    public static UFile.s_stat lstat(File file) {
        // A new structure is made for each call, so a caller can keep the result without a later
        // call overwriting it.
        UFile.s_stat stat = new UFile.s_stat();
        try {
            UFile.lstat(file.getPath(), stat);
            return stat;
        } catch (UErrorException e) {
            // The message is built only when FINER logging is on.
            if (log.isLoggable(Level.FINER)) {
                log.finer("lstat failed for " + file + ", " + e);
            }
            return null;
        }
    }

    /**
     * @return the status of the file system holding the file, or null if it cannot be read
     */
    public static UFile.s_statvfs statvfs(File file) {
        UFile.s_statvfs stat = new UFile.s_statvfs();
        try {
            UFile.statvfs(file.getPath(), stat);
            return stat;
        } catch (UErrorException e) {
            log.fine("statvfs failed for " + file + ", " + e);
            return null;
        }
    }

    public static boolean isSymlink(File file) {
        return Files.isSymbolicLink(file.toPath());
    }

    /**
     * @return true if a symbolic link (even a dangling one) exists at the path
     */
    public static boolean symlinkExists(File linkFile) {
        // NOFOLLOW_LINKS makes exists() test the link itself, so a link whose target is gone still
        // counts; isSymbolicLink then rules out ordinary files.
        return Files.exists(linkFile.toPath(), LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(linkFile.toPath());
    }

    /**
     * @return the target the symbolic link points to, as stored in the link, or null if the file is not a link
     */
    public static String readlink(File file) {
        try {
            // The target comes back as stored, so a relative link gives a path relative to the
            // link's directory.
            return Files.readSymbolicLink(file.toPath()).toString();
        } catch (Exception e) {
            log.fine("readlink failed for " + file + ", " + e);
            return null;
        }
    }

    /**
     * Makes a symbolic link at softLinkPath pointing to actualFilePath. An existing link there is replaced.
     */
    public static boolean symlink(String actualFilePath, String softLinkPath) {
        Path link = Paths.get(softLinkPath);
        try {
            // Only a link is deleted; a regular file or directory at the path stays,
            // createSymbolicLink then throws FileAlreadyExistsException, and the result is false.
            if (Files.isSymbolicLink(link)) {
                Files.delete(link);
            }
            Files.createSymbolicLink(link, Paths.get(actualFilePath));
            return true;
        } catch (IOException e) {
            log.warning("symlink failed: " + softLinkPath + " -> " + actualFilePath + ", " + e);
            return false;
        }
    }

    /**
     * Changes the owner and group of the file itself (a symbolic link is not followed).
     */
    public static boolean lchown(File file, long uid, long gid) {
        Path path = file.toPath();
        try {
            // The unix view takes Integer values, hence the int casts. The uid is set before the
            // gid, so a failure on the gid leaves the owner already changed.
            Files.setAttribute(path, "unix:uid", Integer.valueOf((int) uid), LinkOption.NOFOLLOW_LINKS);
            Files.setAttribute(path, "unix:gid", Integer.valueOf((int) gid), LinkOption.NOFOLLOW_LINKS);
            return true;
        } catch (Exception e) {
            log.fine("lchown failed for " + file + " to " + uid + "/" + gid + ", " + e);
            return false;
        }
    }

    /**
     * Sets the permission bits (including setuid, setgid and sticky) of the file.
     */
    public static boolean chmod(File file, int mode) {
        try {
            // The 07777 mask drops the file type bits: a stat mode of 0100644 is applied as 0644.
            Files.setAttribute(file.toPath(), "unix:mode", Integer.valueOf(mode & 07777));
            return true;
        } catch (Exception e) {
            log.fine("chmod failed for " + file + " to " + Integer.toOctalString(mode) + ", " + e);
            return false;
        }
    }

    /**
     * @return the permission bits of a mode (setuid, setgid, sticky and rwx for user, group and others), without the
     *         file type bits
     */
    public static int getPermissions(int mode) {
        // For example, 0104755 gives 04755.
        return mode & 07777;
    }
}
