/*
 * Takes an immutable snapshot of a file's existence, type, size and timestamps, with times in
 * milliseconds. Off Windows, getFileStat reads lstat, so a symlink is described itself rather than
 * its target. Unless the caller supplies a type, the type comes from the mode bits. When lstat is
 * not used or returns null, the snapshot comes from java.io.File instead. The Type byte codes link
 * the static predicates, getFileType and getFile, which maps a code and path back to the matching
 * File subclass.
 */
package com.renrilin.os.file;

import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.os.mac.metadata.ResourceForkFile;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.os.win.io.NamedStreamFile;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.Serializable;

import jtux.UFile;

public final class FileStat implements Serializable {

    private static final long       serialVersionUID = 6618806062914189932L;

    private final File              file;
    private final String            safePath;
    private final boolean           exists;
    private final byte              fileType;
    private final long              length;
    private final long              lastModified;
    private final long              lastAccess;
    private final long              created;

    /**
     * Both constructors are private, so instances come only from the getFileStat factories.
     */
    private FileStat(File file, String safePath, boolean exists) {
        // Use this ctor when we find the file doesn't exist!
        this.file = file;
        this.safePath = safePath;
        this.exists = exists;
        // Zero equals Type.FILE, so isFile() returns true even when exists is false; callers
        // should check exists() first.
        this.fileType = 0;
        this.length = 0;
        this.lastModified = 0;
        this.lastAccess = 0;
        this.created = 0;
    }

    private FileStat(File file, String safePath, boolean exists, byte fileType, long length, long lastModified, long lastAccess,
                     long created) {
        // Use this ctor when we find the file does exist!
        this.file = file;
        this.safePath = safePath;
        this.exists = exists;
        this.fileType = fileType;
        this.length = length;
        this.lastModified = lastModified;
        this.lastAccess = lastAccess;
        this.created = created;
    }

    public File getFile() {
        return file;
    }

    public String getSafePath() {
        return safePath;
    }

    /**
     * The directory flag is taken from the stored type, so a stat of a symlink to a directory
     * yields a non-directory Path.
     */
    public Path getPath() {
        return new Path(safePath, isDirectory());
    }

    public boolean exists() {
        return exists;
    }

    public byte getFileType() {
        return fileType;
    }

    public long length() {
        return length;
    }

    public long lastModified() {
        return lastModified;
    }

    public long lastAccess() {
        return lastAccess;
    }

    public long created() {
        return created;
    }

    public boolean isFile() {
        return isFile(fileType);
    }

    public boolean isDirectory() {
        return isDirectory(fileType);
    }

    public boolean isSymlink() {
        return isSymlink(fileType);
    }

    public boolean isResourceFile() {
        return isResourceFile(fileType);
    }

    public boolean isSpecialFile() {
        return isSpecialFile(fileType);
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("FileStat[");
        buffer.append(safePath);
        buffer.append(", exists = ").append(exists);
        buffer.append(", fileType = ").append(fileType);
        buffer.append(", length = ").append(length);
        buffer.append(", lastModified = ").append(lastModified);
        buffer.append(", lastAccess = ").append(lastAccess);
        buffer.append(", created = ").append(created);
        buffer.append("]");
        return buffer.toString();
    }

    //
    // Static methods
    //

    public static final FileStat getFileStat(String path) {
        return getFileStat(new File(path));
    }

    public static final FileStat getFileStat(File file) {
        // the file type is detected from the stat of the file
        return getFileStat(file, Type.UNKNOWN);
    }

    /**
     * A caller-supplied type other than UNKNOWN is kept as is, even if the stat shows a different
     * kind of file.
     */
    public static final FileStat getFileStat(File file, byte fileType) {
        // a known file type skips detecting the type from the stat
        String safePath = FileUtility.getSafePath(file);
        if (!SystemProperties.isOs(Os.Windows)) {
            UFile.s_stat stat = PosixFileCommands.lstat(file);
            if (stat != null) {
                if (fileType == Type.UNKNOWN) {
                    // A ResourceForkFile is typed MAC_RSRC whatever its mode bits say.
                    if (file instanceof ResourceForkFile) {
                        fileType = Type.MAC_RSRC;
                    } else {
                        // The mask keeps only the POSIX file-type bits of st_mode.
                        int type = stat.st_mode & 0xf000;
                        switch (type) {
                            case 32768: // S_IFREG
                                fileType = Type.FILE;
                                break;
                            case 16384: // S_IFDIR
                                fileType = Type.DIR;
                                break;
                            case 40960: // S_IFLNK
                                fileType = Type.SYMLINK;
                                break;
                            // TODO: look for named stream here
                            default:
                                // Character and block devices, FIFOs and sockets all land here.
                                fileType = Type.SPECIAL;
                                break;
                        }
                    }
                }

                // Only regular files and resource or stream files carry a size; directories,
                // symlinks and special files report 0.
                long length = (fileType == Type.FILE || isResourceFile(fileType)) ? stat.st_size : 0;
                // stat times are in seconds; for example, st_mtime 1500 becomes 1500000 ms.
                long lastModified = stat.st_mtime * 1000L;
                long lastAccess = stat.st_atime * 1000L;
                long created = stat.st_ctime * 1000L;
                return new FileStat(file, safePath, true, fileType, length, lastModified, lastAccess, created);
            }
        }

        // the stat may have failed because the file doesn't exist
        if (!file.exists()) {
            return new FileStat(file, safePath, false);
        }
        return getFromFile(file, safePath, fileType);

    }

    private static final FileStat getFromFile(File file, String safePath, byte fileType) {
        if (fileType == Type.UNKNOWN) {
            fileType = getFileType(file);
        }
        // For a MAC_RSRC or WIN_NDS type, file.length() is called on whatever File subclass was
        // passed in.
        long length = (fileType == Type.FILE || isResourceFile(fileType)) ? file.length() : 0;
        // already in milliseconds
        long lastModified = file.lastModified();
        // java.io.File exposes only the modification time, so the access and created times both
        // copy it.
        long lastAccess = lastModified;
        long created = lastModified;
        return new FileStat(file, safePath, true, fileType, length, lastModified, lastAccess, created);
    }

    /**
     * Checks run in a fixed order: symlink, named stream, resource fork, then directory or file.
     * This method therefore never returns UNKNOWN or SPECIAL.
     */
    public static byte getFileType(File file) {
        if (isSymlink(file)) {
            return Type.SYMLINK;
        } else if (file instanceof NamedStreamFile) {
            return Type.WIN_NDS;
        } else if (file instanceof ResourceForkFile) {
            return Type.MAC_RSRC;
        }
        return (FileUtility.isDirectory(file)) ? Type.DIR : Type.FILE;
    }

    public static boolean isSymlink(File file) {
        if (SystemProperties.isOs(Os.Windows)) {
            return false;
        }
        return PosixFileCommands.isSymlink(file);
    }

    public static boolean isFile(byte fileType) {
        return fileType == Type.FILE;
    }

    public static boolean isDirectory(byte fileType) {
        return fileType == Type.DIR;
    }

    public static boolean isSymlink(byte fileType) {
        return fileType == Type.SYMLINK;
    }

    public static boolean isResourceFile(byte fileType) {
        // TODO: MAYBE USE THE 4 BITS AT THE BEGINNING OF A BYTE FOR TYPES AND APPEND TO THE FIRST 4 BITS TO ITS COMPLIMENT TYPE
        return fileType == Type.WIN_NDS || fileType == Type.MAC_RSRC;
    }

    public static boolean isSpecialFile(byte fileType) {
        return fileType == Type.SPECIAL;
    }

    /**
     * Works only because the codes run without gaps from UNKNOWN (-1) to SPECIAL (5).
     */
    public static boolean isValidType(byte fileType) {
        return (fileType >= Type.UNKNOWN && fileType <= Type.SPECIAL);
    }

    /**
     * The length argument is used only to build a NamedStreamFile; other types ignore it.
     */
    public static File getFile(byte type, String path, long length) {
        // TODO: get the file for any given type
        if (type == Type.WIN_NDS)
            return new NamedStreamFile(path, length);
        else if (type == Type.MAC_RSRC)
            return new ResourceForkFile(path);
        else
            return new File(path);
    }

    public interface Type {

        /**
         * Flag: unknown type
         */

        public static final byte UNKNOWN = -1;

        /**
         * Flag: regular file
         */

        public static final byte FILE = 0;

        /**
         * Flag: directory file
         */

        public static final byte DIR = 1;

        /**
         * Flag: windows_nds (Named Streams) file type
         */

        public static final byte WIN_NDS = 2;

        /**
         * Flag: mac osx resource fork
         */
        public static final byte MAC_RSRC = 3;

        /**
         * Flag: Symbolic link
         */

        public static final byte SYMLINK = 4;

        /**
         * Flag: Special file
         */

        public static final byte SPECIAL = 5;
    }
}
