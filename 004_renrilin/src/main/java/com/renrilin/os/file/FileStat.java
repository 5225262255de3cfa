package com.renrilin.os.file;

import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.jna.mac.MacFileTypeUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.metadata.MacOfflineFileUtility;
import com.renrilin.os.mac.metadata.ResourceForkFile;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.os.win.io.NamedStreamFile;
import com.renrilin.os.win.metadata.WindowsOfflineFileUtility;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.Serializable;

import jtux.UFile;

/**
 * File type and timestamp information for a file. The file type values are listed in {@link Type}.
 */
public class FileStat implements Serializable {

    private static final long serialVersionUID = 6618806062914189932L;
    private static final Logger log = LoggerFactory.getLogger(FileStat.class);

    /**
     * Shared by every lookup in the process. substituteOfflineFileUtilities swaps both instances
     * for all later calls.
     */
    private static MacOfflineFileUtility macOfflineFileUtility = new MacOfflineFileUtility();
    private static WindowsOfflineFileUtility windowsOfflineFileUtility = new WindowsOfflineFileUtility();

    private final File file;
    private final String safePath;
    // convenience property
    private final boolean exists;
    // all other properties will be the default value if exists is false
    private final byte fileType;
    private final long length;
    private final long lastModified;
    private final long lastAccess;
    private final long created;

    /**
     * Used for missing files. fileType 0 equals Type.FILE, so isFile() is true even when exists()
     * is false; check exists() first.
     */
    private FileStat(File file, String safePath, boolean exists) {
        this.file = file;
        this.safePath = safePath;
        this.exists = exists;
        this.fileType = 0;
        this.length = 0;
        this.lastModified = 0;
        this.lastAccess = 0;
        this.created = 0;
    }

    private FileStat(File file, String safePath, boolean exists, byte fileType, long length, long lastModified, long lastAccess, long created) {
        this.file = file;
        this.safePath = safePath;
        this.exists = exists;
        this.fileType = fileType;
        this.length = length;
        this.lastModified = lastModified;
        this.lastAccess = lastAccess;
        this.created = created;
    }

    public static void substituteOfflineFileUtilities(MacOfflineFileUtility macTestDouble, WindowsOfflineFileUtility windowsTestDouble) {
        macOfflineFileUtility = macTestDouble;
        windowsOfflineFileUtility = windowsTestDouble;
    }

    /** @return the file */
    public File getFile() {
        return file;
    }

    /** @return the safe path of the file */
    public String getSafePath() {
        return safePath;
    }

    public Path getPath() {
        return new Path(safePath, isDirectory());
    }

    /** @return true if the file exists in the filesystem */
    public boolean exists() {
        return exists;
    }

    public byte getFileType() {
        return fileType;
    }

    /** @return the length, in bytes, of the file, or the files fork */
    public long length() {
        return length;
    }

    /** @return the last modified time, in milliseconds, since 1970 */
    public long lastModified() {
        return lastModified;
    }

    /** @return the last access time, in milliseconds, since 1970 */
    public long lastAccess() {
        return lastAccess;
    }

    /** @return the created time, in milliseconds, since 1970 */
    public long created() {
        return created;
    }

    /** Calls {@link #isFile(byte)} */
    public boolean isFile() {
        return isFile(fileType);
    }

    /** Calls {@link #isDirectory(byte)} */
    public boolean isDirectory() {
        return isDirectory(fileType);
    }

    /** Calls {@link #isSymlink(byte)} */
    public boolean isSymlink() {
        return isSymlink(fileType);
    }

    /** Calls {@link #isResourceFile(byte)} */
    public boolean isResourceFile() {
        return isResourceFile(fileType);
    }

    /** Calls {@link #isFIFO(byte)} */
    public boolean isFIFO() {
        return isFIFO(fileType);
    }

    /** Calls {@link #isBlockDevice(byte)} */
    public boolean isBlockDevice() {
        return isBlockDevice(fileType);
    }

    /** Calls {@link #isCharacterDevice(byte)} */
    public boolean isCharacterDevice() {
        return isCharacterDevice(fileType);
    }

    /** Calls {@link #isSocket(byte)} */
    public boolean isSocket() {
        return isSocket(fileType);
    }

    /** Calls {@link #isOfflineFile(byte)} */
    public boolean isOfflineFile() {
        return isOfflineFile(fileType);
    }

    @Override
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

    /**
     * Gets the file stat for the given <code>path</code>. If <code>path</code> does not exist, then
     * {@link FileStat#exists()} will return <code>false</code> and all of its other property methods will return the
     * default value.
     *
     * @param path String of the file path
     * @return the {@link FileStat} for the given <code>path</code>
     */
    public final static FileStat getFileStat(String path) {
        return getFileStat(new File(path));
    }

    /**
     * Gets the file stat for the given <code>file</code>. If <code>file</code> does not exist, then
     * {@link FileStat#exists()} will return <code>false</code> and all of its other property methods will return the
     * default value.
     *
     * @param file the file to get the stat for
     * @return the {@link FileStat} for the given <code>file</code>
     */
    public final static FileStat getFileStat(File file) {
        // -1 is Type.UNKNOWN, which makes the type get computed.
        return getFileStat(file, (byte) -1);
    }

    /**
     * Initializes an instance for the given file. If <code>fileType</code> is not given, then the type is calculated.
     *
     * @param file the file to get the stat for
     * @param fileType the file type, or {@link Type#UNKNOWN} to calculate it
     * @return A new instance for <code>file</code>
     */
    public final static FileStat getFileStat(File file, byte fileType) {
        String safePath = FileUtility.getSafePath(file);
        // Outside Windows, lstat describes a symlink itself, not its target. When lstat yields
        // null, or always on Windows, the java.io.File path below is used, with coarser times.
        if (!SystemProperties.isOs(Os.Windows)) {
            UFile.s_stat s = PosixFileCommands.lstat(file);
            if (s != null) {
                // A type passed by the caller is kept as given; only UNKNOWN is computed.
                if (fileType == -1) {
                    if (file instanceof ResourceForkFile) {
                        fileType = Type.MAC_RSRC;
                    } else if (SystemProperties.isOs(Os.Macintosh)) {
                        String absolutePath = file.getAbsolutePath();
                        fileType = MacFileTypeUtility.INSTANCE.c42_incomplete_file_type_for_path(absolutePath);
                        // The offline stub check runs only for what the native call reports as a
                        // regular file.
                        if (fileType == Type.FILE && macOfflineFileUtility.isOfflineFile(file, false)) {
                            log.trace("Detected offline file stub at path={}", absolutePath);
                            fileType = Type.OFFLINE;
                        }
                    } else {
                        // POSIX file type bits of st_mode
                        int type = s.st_mode & 0xf000;
                        switch (type) {
                            case 0x4000: // S_IFDIR
                                fileType = Type.DIR;
                                break;
                            case 0x8000: // S_IFREG
                                fileType = Type.FILE;
                                break;
                            case 0xa000: // S_IFLNK
                                fileType = Type.SYMLINK;
                                break;
                            case 0xc000: // S_IFSOCK
                                fileType = Type.SOCKET;
                                break;
                            case 0x1000: // S_IFIFO
                                fileType = Type.FIFO;
                                break;
                            case 0x6000: // S_IFBLK
                                fileType = Type.BLOCK_DEVICE;
                                break;
                            case 0x2000: // S_IFCHR
                                fileType = Type.CHAR_DEVICE;
                                break;
                        }
                    }
                }
                // Only regular files and named streams or resource forks carry a length;
                // directories, links and devices report 0.
                long length = (fileType == Type.FILE || isResourceFile(fileType) ? s.st_size : 0);
                // stat times are in seconds, so they are scaled to milliseconds: 1000 s becomes
                // 1000000 ms.
                long lastModified = s.st_mtime * 1000L;
                long lastAccess = s.st_atime * 1000L;
                // On POSIX, st_ctime is the status-change time, stored here as the created time.
                long created = s.st_ctime * 1000L;
                return new FileStat(file, safePath, true, fileType, length, lastModified, lastAccess, created);
            }
        }
        if (!file.exists()) {
            return new FileStat(file, safePath, false);
        }
        return getFromFile(file, safePath, fileType);
    }

    /**
     * java.io.File gives no access or creation time, so both copy lastModified. A negative
     * lastModified is replaced with the current time.
     */
    private final static FileStat getFromFile(File file, String safePath, byte fileType) {
        if (fileType == -1) {
            fileType = getFileType(file);
        }
        long length = (fileType == Type.FILE || isResourceFile(fileType) ? file.length() : 0);
        long lastModified = file.lastModified();
        if (lastModified < 0) {
            log.info("Unexpected negative timestamp. Using current time for lastModified. file={}", file);
            lastModified = Time.getNowInMillis();
        }
        long lastAccess = lastModified;
        long created = lastModified;
        return new FileStat(file, safePath, true, fileType, length, lastModified, lastAccess, created);
    }

    /**
     * Order matters: symlink first, then stream and fork classes, then offline, then directory or
     * file. Both offline utilities are asked whatever the OS, for directories as well as files.
     */
    public static byte getFileType(File file) {
        if (isSymlink(file))
            return Type.SYMLINK;
        if (file instanceof NamedStreamFile)
            return Type.WIN_NDS;
        if (file instanceof ResourceForkFile)
            return Type.MAC_RSRC;
        boolean isDir = FileUtility.isDirectory(file);
        if (macOfflineFileUtility.isOfflineFile(file, isDir) || windowsOfflineFileUtility.isOfflineFile(file, isDir)) {
            return Type.OFFLINE;
        }
        return isDir ? Type.DIR : Type.FILE;
    }

    /**
     * Symlinks are never reported on Windows.
     */
    public static boolean isSymlink(File file) {
        if (SystemProperties.isOs(Os.Windows))
            return false;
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
        return fileType == Type.WIN_NDS || fileType == Type.MAC_RSRC;
    }

    /**
     * Covers FIFO through OFFLINE (5 to 9); symlinks and devices both count only as listed in
     * Type.
     */
    public static boolean isSpecialFile(byte fileType) {
        return fileType >= Type.FIFO && fileType <= Type.OFFLINE;
    }

    public static boolean isFIFO(byte fileType) {
        return fileType == Type.FIFO;
    }

    public static boolean isDevice(byte fileType) {
        return isBlockDevice(fileType) || isCharacterDevice(fileType);
    }

    public static boolean isBlockDevice(byte fileType) {
        return fileType == Type.BLOCK_DEVICE;
    }

    public static boolean isCharacterDevice(byte fileType) {
        return fileType == Type.CHAR_DEVICE;
    }

    public static boolean isSocket(byte fileType) {
        return fileType == Type.SOCKET;
    }

    public static boolean isOfflineFile(byte fileType) {
        return fileType == Type.OFFLINE;
    }

    /**
     * Accepts -1 to 9, so UNKNOWN counts as valid.
     */
    public static boolean isValidType(byte fileType) {
        return fileType >= Type.UNKNOWN && fileType <= Type.OFFLINE;
    }

    /**
     * length is used only for a named stream file.
     */
    public static File getFile(byte type, String path, long length) {
        if (type == Type.WIN_NDS) {
            return new NamedStreamFile(path, length);
        }
        if (type == Type.MAC_RSRC) {
            return new ResourceForkFile(path);
        }
        return new File(path);
    }

    /**
     * The numeric order is relied on by the range checks in isSpecialFile and isValidType. A new
     * value placed outside 5 to 9 changes what those methods report.
     */
    @Deprecated
    public interface Type {
        byte UNKNOWN = -1;
        byte FILE = 0x0;
        byte DIR = 0x1;
        byte WIN_NDS = 0x2;
        byte MAC_RSRC = 0x3;
        byte SYMLINK = 0x4;
        byte FIFO = 0x5;
        byte BLOCK_DEVICE = 0x6;
        byte CHAR_DEVICE = 0x7;
        byte SOCKET = 0x8;
        byte OFFLINE = 0x9;
    }
}
