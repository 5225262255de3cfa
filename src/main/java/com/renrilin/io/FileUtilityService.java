/*
 * Gives callers one instance through which they reach file-system operations, most of them
 * forwarded unchanged to the static FileUtility, PosixFileCommands and FileStat helpers, java.nio
 * Files, or commons-io FileUtils. The only instance state is an IFileSystemData, and it is read
 * only to decide whether a path is case sensitive. getPathOnDisk builds on that: it calls
 * isAnyComponentCaseInsensitive, which walks up a path's parents, and only when some component is
 * insensitive does it pick a per-OS resolver (a native call on Mac, toRealPath on Windows with a
 * separate fallback for alternate data stream names). The rest adds small behaviours on top of the
 * delegates: scrubbing negative timestamps, symlink-aware existence checks, recursive lookup by
 * name, and Java-serialization helpers that write and read a single object.
 */
package com.renrilin.io;

import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.hash.SHA256Digest;
import com.renrilin.io.mac.MacFileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.ShlObj;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.CopyOption;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import jtux.UFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class FileUtilityService {
    /**
     * Shared by the methods below that log failures or fallbacks; the method named log(File)
     * further down is a separate member, since Java keeps field and method names apart.
     */
    private static final Logger log = LoggerFactory.getLogger(FileUtilityService.class);

        /**
         * Separator and punctuation constants appear in both char and String form; each String is
         * built by appending the char to an empty string, so SEP is "/" and DOT is ".".
         */
        public static final char SEP_CHAR = '/';
        public static final String SEP = ""+SEP_CHAR;
        public static final char DOT_CHAR = '.';
        public static final String DOT = ""+DOT_CHAR;
        public static final String COLON = ":";
        public static final char COLON_CHAR = ':';

        // Used to determine if a windows path starts with a drive letter
        public static final char LOWER_A_CHAR = 'a';

        public static final String EMPTY = "";

        public static final String DRIVE = "//";
        public static final String MAC_DEFAULT_VOLUME_NAME = "Macintosh HD";

        /**
         * Every entry keeps its leading dot and is lower case.
         */
        public static final String[] MAC_BUNDLE_EXTENSIONS =
            new String[]{".oo3", ".rtfd", ".app", ".pages", ".service", ".pkg", ".mpkg", ".bundle",
                         ".component", ".kext", ".clr", ".slidesaver", ".key", ".graffle", ".bnz",
                         ".svxsite"};
        /**
         * Assigning the array copies only the reference, so this constant and
         * FileUtility.WIN_BUNDLE_EXTENSIONS name the same array object.
         */
        public static final String[] WIN_BUNDLE_EXTENSIONS = FileUtility.WIN_BUNDLE_EXTENSIONS;

        public static final String WINDOWS_SHORTCUT_EXT = ".lnk";
        public static final String VOLUMES = "/Volumes/";

        public static final String ZIP_DIR_TERMINATOR = "/";
        public static final String POSIX_ROOT = "/";

    /**
     * Set once by a constructor and never reassigned; isCaseSensitive, and through it
     * isAnyComponentCaseInsensitive and getPathOnDisk, is the only code that reads it.
     */
    private final IFileSystemData fileSystemData;

    /**
     * Uses the default FileSystemData for case-sensitivity lookups.
     */
    public FileUtilityService() {
        this.fileSystemData = new FileSystemData();
    }

    /**
     * Takes the case-sensitivity source from the caller and performs no null check, so a null
     * argument surfaces as a NullPointerException at the first isCaseSensitive call.
     */
    public FileUtilityService(final IFileSystemData fileSystemData) {
        this.fileSystemData = fileSystemData;
    }

    public boolean ensurePath(final String path) {
        return FileUtility.ensurePath(path);
    }

    public boolean ensureDir(final String path) {
        return FileUtility.ensureDir(path);
    }

    public boolean ensurePath(final File file) {
        return FileUtility.ensurePath(file);
    }

    public boolean ensurePath(final File file, final boolean useParentPermissions) {
        return FileUtility.ensurePath(file, useParentPermissions);
    }

    public boolean ensureDir(final File dir) {
        return FileUtility.ensureDir(dir);
    }

    public boolean ensureDir(final File dir, final boolean useParentPermissions) {
        return FileUtility.ensureDir(dir, useParentPermissions);
    }

    public void ensureExists(final File file, final boolean dir) throws IOException {
        FileUtility.ensureExists(file, dir);
    }

    public File ensureFile(final File file, final int numBytes) throws IOException {
        return FileUtility.ensureFile(file, numBytes);
    }

    public boolean mkdirs(final File file) {
        return FileUtility.mkdirs(file);
    }

    public boolean mkdirs(final File file, final boolean useParentPermissions) {
        return FileUtility.mkdirs(file, useParentPermissions);
    }

    public boolean mkdir(final File file) {
        return FileUtility.mkdir(file);
    }

    public boolean move(final File source, final File target) {
        return FileUtility.move(source, target);
    }

    /**
     * Files.move throws FileAlreadyExistsException when the target exists, unless REPLACE_EXISTING
     * is among the options.
     */
    public Path move(final Path source, final Path target, final CopyOption... options) throws IOException {
        return Files.move(source, target, options);
    }

    public boolean isDirectory(final File file) {
        return FileUtility.isDirectory(file);
    }

    public boolean isDirectoryEmpty(final File file) {
        return FileUtility.isDirectoryEmpty(file);
    }

    public String getDirectoryName(final String path) {
        return FileUtility.getDirectoryName(path);
    }

    /**
     * Files.exists returns false both when the file is absent and when its existence cannot be
     * determined, so false does not prove absence.
     */
    public boolean exists(final Path deployPropertiesPath, final LinkOption... linkOptions) {
        return Files.exists(deployPropertiesPath, linkOptions);
    }

    public FileStat getFileStat(final File file) {
        return FileStat.getFileStat(file);
    }

    public boolean existsWithExactName(final File file) {
        return FileUtility.existsWithExactName(file);
    }

    /**
     * File.exists follows symbolic links, so a link whose target is missing reports false here;
     * fileActuallyExists covers that case.
     */
    public boolean fileExists(final File file) {
            return file.exists();
        }

    /**
     * requireNonNull makes a null argument fail at once with a NullPointerException; mkdirs
     * returns false when the directory already exists, as well as on failure.
     */
    public boolean fileMkdirs(final File file) {
        return Objects.requireNonNull(file).mkdirs();
    }

    /**
     * A dangling symlink fails file.exists() but passes isSymlink, so it still counts as present.
     * On Windows, isSymlink is always false, so this reduces to file.exists().
     */
    public boolean fileActuallyExists(final File file) {
        return file.exists() || isSymlink(file);
    }

    public boolean isLocked(final File file) {
        return FileUtility.isLocked(file);
    }

    public boolean isLockedException(final File file, final Throwable e) {
        return FileUtility.isLockedException(file, e);
    }

    public String getSafePath(final File file, final Os os) {
        return FileUtility.getSafePath(file, os);
    }

    public String fixSeparators(final String path) {
        return FileUtility.fixSeparators(path);
    }

    public int compareSafePaths(final String p1, final String p2) {
        return FileUtility.compareSafePaths(p1, p2);
    }

    public String replaceBackSlashes(final String path) {
        return FileUtility.replaceBackSlashes(path);
    }

    public String fixSeparatorsToOs(final String path, final Os os) {
        return FileUtility.fixSeparatorsToOs(path, os);
    }

    public String replaceInvalidWindowsCharacters(final String path) {
        return FileUtility.replaceInvalidWindowsCharacters(path);
    }

    public String nonAbsolute(final String path) {
        return FileUtility.nonAbsolute(path);
    }

    public boolean isParent(final File parentPath, final File childPath) {
        return FileUtility.isParent(parentPath, childPath);
    }

    public boolean isParent(final String parentPath, final String childPath) {
        return FileUtility.isParent(parentPath, childPath);
        }

    public void copyFiles(final File toDir, final File... files) throws IOException {
        FileUtility.copyFiles(toDir, files);
        }

    public File copyFile(final File orig, final File copy) throws IOException {
        return FileUtility.copyFile(orig, copy);
        }

    public boolean isEmptyDirectory(final File file) {
        return FileUtility.isEmptyDirectory(file);
    }

    public boolean deleteAll(final File file) {
        return FileUtility.deleteAll(file);
    }

    public boolean deleteAll(final File file, final boolean removeDir) {
        return FileUtility.deleteAll(file, removeDir);
    }

    public boolean deleteAll(final File file, final boolean removeDirs, final boolean removeTop) {
        return FileUtility.deleteAll(file, removeDirs, removeTop);
    }

    public int deleteFiles(final File directory, final String patternRegex) {
        return FileUtility.deleteFiles(directory, patternRegex);
    }

    /**
     * Directories have no content to hash, so their checksum covers only the path string's bytes
     * in the platform default charset. Two directories with the same path string therefore hash
     * the same whatever they contain, while a regular file is hashed by its contents.
     */
    public SHA256Value generateSha256Checksum(final File file) throws FileNotFoundException, IOException {
        if(isDirectory(file)) {
                final SHA256Digest sha = new SHA256Digest();
                sha.update(file.getPath().getBytes());
                return sha.getChecksum();
        } else {
            return SHA256Digest.generateChecksum(file);
        }

    }

    public MD5Value generateFileChecksum(final File file) throws IOException {
        return FileUtility.generateFileChecksum(file);
    }

    public boolean verifyFileChecksum(final File fileOne, final File fileTwo) throws IOException {
        return FileUtility.verifyFileChecksum(fileOne, fileTwo);
    }

    public boolean verifyFileChecksum(final MD5Value checksum, final File file) throws IOException {
        return FileUtility.verifyFileChecksum(checksum, file);
    }

    public boolean verifyFileChecksum(final MD5Value checksumOne, final MD5Value checksumTwo) {
        return FileUtility.verifyFileChecksum(checksumOne, checksumTwo);
    }

        /**
         * Creates a zip file from the sFile argument
         * */
    public File zip(final File sFile) throws IOException {
        return FileUtility.zip(sFile);
    }

    public File zip(final File sFile, final IZipCallBack callback) throws IOException {
        return FileUtility.zip(sFile, callback);
    }

    public File zip(final File sFile, final File archiveName, final IZipCallBack callback) throws IOException {
        return FileUtility.zip(sFile, archiveName, callback);
    }

    public File zip(final File sFile, final File archiveName) throws IOException {
        return FileUtility.zip(sFile, archiveName);
    }

    public File zip(final File[] sFiles, final File archiveName) throws IOException {
        return FileUtility.zip(sFiles, archiveName);
    }

    public File zip(final File[] sFiles, final File archiveName, final FileFilter filter, final IZipCallBack callback) throws IOException {
        return FileUtility.zip(sFiles, archiveName, filter, callback);
    }

    public void unzip(final File inputFile, final File outputDir) throws IOException {
        FileUtility.unzip(inputFile, outputDir);
    }

    public File getDescendentPath(final File directory, final String relativePath) throws FileUtility.PathTraversalException {
        return FileUtility.getDescendentPath(directory, relativePath);
    }

    public void gzip(final File inputFile, final File outputFile) throws CompressionIOException {
        FileUtility.gzip(inputFile, outputFile);
    }

    public void gzip(final File inputFile, final File outputFile, final Control control) throws CompressionIOException {
        FileUtility.gzip(inputFile, outputFile, control);
    }

    public void gunzip(final File inputFile, final File outputFile) throws CompressionIOException {
        FileUtility.gunzip(inputFile, outputFile);
    }

    public void gunzip(final File inputFile, final File outputFile, final Control control) throws CompressionIOException {
        FileUtility.gunzip(inputFile, outputFile, control);
    }

    public String inject(final String path, final String str) {
        return FileUtility.inject(path, str);
    }

    public String prepend(final File path, final String str) {
        return FileUtility.prepend(path, str);
    }

    public void writeBytesParanoid(final String path, final byte[] bytesToWrite) throws FileNotFoundException, IOException {
        FileUtility.writeBytesParanoid(path, bytesToWrite);
    }

    public int writeBytes(final String path, final byte[] bytesToWrite) throws FileNotFoundException, IOException {
        return FileUtility.writeBytes(path, bytesToWrite);
    }

    public int writeBytes(final String path, final ByteBuffer bytesToWrite) throws FileNotFoundException, IOException {
        return FileUtility.writeBytes(path, bytesToWrite);
    }

    public int writeBytesDurable(final String path, final byte[] bytesToWrite) throws FileNotFoundException, IOException {
        return FileUtility.writeBytesDurable(path, bytesToWrite);
    }

    public int writeBytesDurable(final String path, final ByteBuffer bytesToWrite) throws FileNotFoundException, IOException {
        return FileUtility.writeBytesDurable(path, bytesToWrite);
    }

    /**
     * FileUtils.writeLines writes each element's toString followed by a line ending, creating or
     * overwriting the file.
     */
    public <T> void writeLines(final File file, final Collection<T> collection) throws IOException {
            FileUtils.writeLines(file, collection);
        }

    public byte[] readBytes(final String path) throws FileNotFoundException, IOException {
        return FileUtility.readBytes(path);
    }

    public String readTextFile(final String path) throws FileNotFoundException, IOException {
        return FileUtility.readTextFile(path);
    }

    /**
     * Will read the contents of a file as UTF-8 and return it in a string
     *
     * @param fileToRead
     * @return contents of the file
     * @throws IOException if the file cannot be read
     */
    public String getFileContentsAsString(final File fileToRead) throws IOException {
        return FileUtils.readFileToString(fileToRead, "UTF-8");
    }

    public boolean isValidFilenameCharacter(final char c, final Os os) {
        return FileUtility.isValidFilenameCharacter(c, os);
    }

    public void log(final File file) {
        FileUtility.log(file);
    }

    public String getVolumeName(final String name) {
        return FileUtility.getVolumeName(name);
    }

    public String getMacVolumeName(final String name) {
        return FileUtility.getMacVolumeName(name);
    }

    public String getMacRootVolumeName() {
        return FileUtility.getMacRootVolumeName();
    }

    public boolean isSafePathAVolume(final String safePath) {
        return FileUtility.isSafePathAVolume(safePath);
    }

    public boolean isBundle(final String path) {
        return FileUtility.isBundle(path);
    }

    public boolean isWindowsRoot(final String safePath) {
        return FileUtility.isWindowsRoot(safePath);
    }

    public long calcDiskUsage(final File file) {
        return FileUtility.calcDiskUsage(file);
    }

    public void logFiles(final File file) {
        FileUtility.logFiles(file);
    }

    public File getNextFile(final File file) {
        return FileUtility.getNextFile(file);
    }

    public Integer getNextSequence(final File file) {
        return FileUtility.getNextSequence(file);
    }

    /**
     * This takes two Strings, so it is an overload and does not override Object.equals(Object);
     * equals calls on this object with a single argument still use Object's identity check.
     */
    public boolean equals(final String pathA, final String pathB) {
        return FileUtility.equals(pathA, pathB);
    }

    /**
     * An ordinary two-argument instance method; the class does not implement Comparable, so
     * sorting utilities will not call it on their own.
     */
    public int compareTo(final String pathA, final String pathB) {
        return FileUtility.compareTo(pathA, pathB);
    }

    public boolean isSameVolume(final File file1, final File file2) throws IOException {
        return FileUtility.isSameVolume(file1, file2);
    }

    public boolean tagFolder(final File folder, final long id) throws IOException {
        return FileUtility.tagFolder(folder, id);
    }

    /**
     * Returns File.lastModified unless it is negative, in which case the current time is
     * substituted. A missing file yields 0 from File.lastModified, which is not negative and so is
     * returned unchanged. For example, -1000 becomes Time.getNowInMillis(), while 0 and 1700 pass
     * through.
     */
    public long getScrubbedLastModified(final File file) {
        long lastModified = file.lastModified();
        if(lastModified < 0) {
            final boolean isWindows = SystemProperties.isOs(Os.Windows);
            final boolean isDirectory = file.isDirectory();
            final boolean isFilesystemRoot = file.getParent() == null;

            // The branch only picks the log level: a Windows drive root (a directory with no
            // parent) is an expected case logged at debug, and every other negative value is
            // logged at info. Both paths replace the timestamp the same way.
            if(isWindows && isDirectory && isFilesystemRoot) {
                log.debug("Windows drive mount with negative timestamp detected, using current time for lastModified.");
            } else {
                log.info("Unexpected negative timestamp detected.  Using current time for lastModified. file={}", file);
            }
            lastModified = Time.getNowInMillis();
        }
        return lastModified;
    }

    /**
     * Unlike getScrubbedLastModified, this returns the raw value, including 0 for a missing file
     * and any negative value.
     */
    public long lastModified(final File file) {
        return file.lastModified();
    }

    /**
     * File.length returns 0 for a missing file, so 0 does not distinguish an empty file from an
     * absent one.
     */
    public long length(final File file) {
        return file.length();
    }

    public void setFileOwnerPermissions(final Path path, final FileUtility.SimpleFilePermissions simpleFilePermissions, final boolean failIfUnable) {
        FileUtility.setFileOwnerPermissions(path, simpleFilePermissions, failIfUnable);
    }

    /**
     * Returns the file owner
     *
     * @param path to read owner property from
     * @return owner or absent if unable to determine the owner
     */
    @Deprecated
    public Optional<String> getOwner(final Path path) {
        FileOwnerAttributeView ownerAttributeView =
                Files.getFileAttributeView(path, FileOwnerAttributeView.class);

        UserPrincipal userPrincipal;

        try {
            // Read failures and security denials are logged and turned into an empty Optional
            // rather than thrown, so callers see "unknown owner" instead of an exception.
            userPrincipal = ownerAttributeView.getOwner();
        } catch (IOException|SecurityException e) {
            log.debugWithTraceStack("Could not get owner for path {}. Message {}", e,  path, e.toString());
            return Optional.empty();
        }

        return Optional.ofNullable(userPrincipal.getName());
    }

    /**
     * Sets the file owner.
     *
     * @param path to set owner property on
     * @param userName desired owner
     * @return <tt>true</tt> if successful, <tt>false</tt> otherwise
     */
    @Deprecated
    public boolean setOwner(final Path path, final String userName) {
        // An unknown user name makes lookupPrincipalByName throw UserPrincipalNotFoundException,
        // which is an IOException, so it is reported as false like any other I/O failure.
        try {
            final FileOwnerAttributeView attributeView =
                    Files.getFileAttributeView(path, FileOwnerAttributeView.class);

            final FileSystem fs = FileSystems.getDefault();
            final UserPrincipalLookupService upls = fs.getUserPrincipalLookupService();
            final UserPrincipal newOwner = upls.lookupPrincipalByName(userName);

            attributeView.setOwner(newOwner);
            return true;
        } catch (final IOException e) {
            log.debugWithTraceStack("Failed to set owner on path={} to user={}: ", e, path, userName);
            return false;
        }
    }

    /**
     * The only use of the injected IFileSystemData; swapping that object changes the answer here
     * and in every method that builds on it.
     */
    public boolean isCaseSensitive(final com.renrilin.io.path.Path path) {
        return fileSystemData.isCaseSensitive(path);
    }

    public boolean isAnyComponentCaseInsensitive(final com.renrilin.io.path.Path path) {
        // Setting this to start with existing file id since
        // non existence does not imply that filesystem is insensitive
        boolean isCaseSensitive = isCaseSensitive(path);

        // The first check above covers the path itself; from here the walk moves to its safe
        // parent path.
        String pathStr = com.renrilin.io.path.Path.getSafeParentPath(path.getSafePath());

        // Walks upward through each parent that getSafeParentPath returns until it returns null or
        // a component reports case-insensitive. For a path whose parents are /a/b and /a, it
        // checks the path, then /a/b, then /a, and stops early at the first insensitive one. The
        // result is true if any checked component was insensitive.
        while(pathStr != null && isCaseSensitive) {
            isCaseSensitive = isCaseSensitive(new com.renrilin.io.path.Path(pathStr, true));
            pathStr = com.renrilin.io.path.Path.getSafeParentPath(pathStr);
        }

        return !isCaseSensitive;
    }

    public int getPermissions(final int mode) {
        return PosixFileCommands.getPermissions(mode);
    }

    public boolean isUserWritable(final int mode) {
        return PosixFileCommands.isUserWritable(mode);
    }

    public boolean isSpecialFile(final File file) {
        return PosixFileCommands.isSpecialFile(file);
        }

    public boolean isSpecialFile(final int mode) {
        return PosixFileCommands.isSpecialFile(mode);
        }

    /**
     * Windows is answered without calling PosixFileCommands, so every File is reported as not a
     * symlink there.
     */
    public boolean isSymlink(final File file) {
        if (SystemProperties.isOs(Os.Windows)) {
            return false;
        }
        return PosixFileCommands.isSymlink(file);
        }

    public boolean isRegularFile(final int mode) {
        return PosixFileCommands.isRegularFile(mode);
        }

    public boolean isDirectory(final int mode) {
        return PosixFileCommands.isDirectory(mode);
        }

    public boolean isSymlink(final int mode) {
        return PosixFileCommands.isSymlink(mode);
        }

    public UFile.s_stat lstat(final File file) {
        return PosixFileCommands.lstat(file);
        }

    public UFile.s_statvfs statvfs(final File file) {
        return PosixFileCommands.statvfs(file);
        }

    public boolean chown(final File file, final long uid, final long gid) {
        return PosixFileCommands.chown(file, uid, gid);
        }

    public boolean lchown(final File file, final long uid, final long gid) {
        return PosixFileCommands.lchown(file, uid, gid);
        }

    public boolean chmod(final File file, final int mode) {
        return PosixFileCommands.chmod(file, mode);
        }

    public String readlink(final File file) {
        return PosixFileCommands.readlink(file);
        }

    public boolean symlink(final String actualFilePath, final String softLinkPath) {
        return PosixFileCommands.symlink(actualFilePath, softLinkPath);
        }

    public boolean link(final String actualFilePath, final String linkPath) {
        return PosixFileCommands.link(actualFilePath, linkPath);
        }

    public boolean symlinkExists(final File linkFile) {
        return PosixFileCommands.symlinkExists(linkFile);
        }

    public boolean unlink(final String softLinkPath) {
        return PosixFileCommands.unlink(softLinkPath);
        }

    /**
     * Given a file path, determines whether any component of the path is on a case insensitive file system.
     * If it is, the method will attempt to determine the path with the case stored on disk.
     * If it is found, that path is returned.
     *
     * @param file a file
     * @return The absolute path for this already correctly cased; an equivalent path as found on disk; or fallback to an equivalent abstract path name
     * @throws NullPointerException if file is null
     */
    public String getPathOnDisk(final File file) {

        // Fails fast on null before any file-system call, as the method's contract states.
        Objects.requireNonNull(file);

        // The || short-circuits, so the parent walk in isAnyComponentCaseInsensitive runs only for
        // files that exist. A path that is case sensitive along its whole length is already exact
        // and keeps its absolute form.
        if (!file.exists() || !isAnyComponentCaseInsensitive(new com.renrilin.io.path.Path(file))) {
            // If the file doesn't exist, there isn't a file on disk to check case against
            return file.getAbsolutePath();
        } else {
            // Linux and Other return the absolute path unchanged; only Windows and Mac get a
            // case-correcting lookup.
            switch (SystemProperties.getOs()) {
                case Linux:
                case Other:
                    return file.getAbsolutePath();
                case Windows:
                    return getPathOnDiskForWindows(file);
                case Macintosh:
                    return getPathOnDiskForMac(file);
                // Reached only by an Os value not listed above, so adding a constant to Os makes
                // this throw until a case is added for it.
                default:
                    throw new UnsupportedOperationException("Unhandled operating system=" + SystemProperties.getOsName());
            }
        }
    }

    /**
     * Calls the native helper with the absolute path. A null Pointer means the lookup failed, and
     * the original absolute path is returned instead.
     */
    private String getPathOnDiskForMac(final File file) {
        String correctedPath = null;
        final Pointer success = MacFileUtility.INSTANCE.c42_case_stored_on_disk_for_path(file.getAbsolutePath());

        if(success == null) {
            log.debug("Failed to get path on disk for {}", file.getAbsolutePath());
            correctedPath = file.getAbsolutePath();
        } else {
            try {
                // The native side returns a NUL-terminated string; getString(0) copies it into a
                // Java String starting at offset 0.
                correctedPath = success.getString(0);
            } finally {
                // The native buffer belongs to this code once returned, so it is freed in finally,
                // which runs even if copying the string throws.
                MacFileUtility.INSTANCE.free(success);
            }
        }

        return correctedPath;
    }

    /**
     * Resolves the on-disk case through toRealPath, which on a case-insensitive file system
     * returns the name elements as stored. Any failure leaves path null so the absolute-path
     * fallback below applies. Links are not followed, so a link keeps its own name rather than its
     * target's.
     */
    private String getPathOnDiskForWindows(final File file) {
        String path = null;

        Objects.requireNonNull(file);

        // Guards against use off Windows by returning the unmodified absolute path after a
        // warning.
        if (!SystemProperties.getOs().equals(Os.Windows)) {
            log.warn("getPathOnDiskForWindows called when not on Windows");
            path = file.getAbsolutePath();
            return path;
        }

        if (file.exists()) {
            try {
                final Path realPath = file.toPath().toRealPath(LinkOption.NOFOLLOW_LINKS);
                path = realPath.toString();
            } catch(final IOException e) {
                // An I/O failure only logs and keeps path null; the fallback below then returns
                // the absolute path.
                log.debug("Unable to fetch case on disk for file: {}", e, file);
            } catch(final InvalidPathException e) {
                // Alternate data stream paths such as .\:AFP_AfpInfo:$DATA are rejected as invalid paths
                path = getForkCaseOnDisk(file);
            }
        }

        // Fallback to provided file path if we couldn't get the "real" path for whatever reason
        if (path == null) {
            // Covers a missing file, an IOException, and a null result from getForkCaseOnDisk.
            path = file.getAbsolutePath();
        }

        return path;
    }

    private String getForkCaseOnDisk(final File file) {
        // Passes the current OS as the second argument, but the overload below re-reads
        // SystemProperties for its own check.
        return getForkCaseOnDisk(file, SystemProperties.getOs());
    }

    /**
     * Handles names that toRealPath rejects by splitting off the stream suffix and resolving only
     * the file part. It returns null unless the name has exactly two colons and the file part
     * resolves, and the Windows caller then falls back to the absolute path.
     */
    private String getForkCaseOnDisk(final File file, final Os os) {
        String path = null;

        Objects.requireNonNull(file);

        if (!SystemProperties.getOs().equals(Os.Windows)) {
            path = file.getAbsolutePath();
            return path;
        }

        try {
            final String forkPath = file.toString();

            // Two colons fit a drive-qualified stream path. For example, C:\dir\a.txt:s splits at
            // the last colon into C:\dir\a.txt and :s. The file part is resolved to its on-disk
            // case and :s is appended unchanged.
            if(StringUtils.countMatches(forkPath, ":") == 2) {
                final int forkStartIndex = forkPath.lastIndexOf(':');
                final String regularFilePath = forkPath.substring(0, forkStartIndex);
                final String forkPathComponent = forkPath.substring(forkStartIndex);
                log.debug("Attempting to determine path for alternate data stream for file={}  Derived regular file path={}, forkPathComponent={}", file, regularFilePath, forkPathComponent);

                final Path realPathForFile = Paths.get(regularFilePath).toRealPath(LinkOption.NOFOLLOW_LINKS);
                path = realPathForFile.toString().concat(forkPathComponent);
                log.debug("Properly cased recontructed path={}", path);
            }
        } catch(final IOException | InvalidPathException exception) {
            log.warn("Failed to determine case on disk for possible alternate data stream={}", exception, file);
        }

        return path;
    }

    /**
     * Determines whether the file is an alternate data stream on a Windows file system.
     *
     * @param file which to determine selector behavior based on ":" count
     * @return boolean indicating whether or not the file is logically, alternate data stream
     */
    public boolean isAlternateDataStream(final File file) {

        if (!SystemProperties.getOs().equals(Os.Windows)) {
            return false;
        }

        // Only the last name element is counted, so a drive colon is ignored. a.txt:s has one
        // colon and counts as a stream, while a.txt:s:$DATA has two and returns false. Off Windows
        // the answer is always false.
        return (StringUtils.countMatches(file.getName(), ":") == 1) ? true : false;
    }

    /**
     * Convenience method for loading properties from a file.
     *
     * @param path
     *            to load
     * @return properties
     * @throws IOException
     *             if file does not exist or other disastrous file system event
     *             occurs
     */
    public Properties loadProperties(final Path path) throws IOException {
        // try-with-resources closes the stream even when load throws; Properties.load(InputStream)
        // decodes the bytes as ISO 8859-1.
        try (InputStream stream = Files.newInputStream(path)) {
            final Properties props = new Properties();
            props.load(stream);
            return props;
        }
    }

    /**
    * @see java.nio.file.Files #walkFileTree(Path, FileVisitor)
    */
    public Path walkFileTree(final Path start, final FileVisitor<? super Path> visitor) throws IOException {
        // Files.walkFileTree does not follow symbolic links unless FOLLOW_LINKS is requested
        // through the overload that takes options.
        return Files.walkFileTree(start, visitor);
    }

    /**
    * @see java.nio.file.Files #readAttributes(Path, Class attributes, LinkOption... );
    */
    public <A extends BasicFileAttributes> A readAttributes(final Path path, final Class<A> type, final LinkOption...options) throws IOException {
        return Files.readAttributes(path, type, options);
    }

    /**
    * @see java.nio.file.Files #lines(Path);
    */
    public Stream<String> lines(final Path path) throws IOException {
        // The returned Stream keeps the file open until it is closed, so callers should close it,
        // for example with try-with-resources.
        return Files.lines(path);
    }

    /**
    * @see java.nio.file.Files #exists(Path, LinkOption... );
    */
    public boolean exists(final Path path) {
        return Files.exists(path);
    }


    // @see java.io.File
    public File newFile(final String pathname) {
        // Factory for File, so code that uses this service creates Files through an overridable
        // method.
        return new File(pathname);
    }

    /**
    * @see java.nio.file.Files #write(Path, byte[], OpenOption...);
    */
    public Path write(final Path path, final byte[] bytes, final OpenOption ...options) throws IOException {
        return Files.write(path, bytes, options);
    }

    /**
     * Opens for writing and truncates an existing file; writeListToFile goes through this method,
     * so an override here also changes where that method writes.
     */
    public FileOutputStream newFileOutputStream(final File file) throws FileNotFoundException {
        return new FileOutputStream(file);
    }

    /**
     * Note that readFile builds its FileInputStream directly rather than calling this factory.
     */
    public FileInputStream newFileInputStream(final File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    @SuppressWarnings("deprecation")
    public String getWindowsStartMenuDirectory() {
        // SHGetFolderPath writes the folder path into this fixed-size buffer as a NUL-terminated
        // string.
        final char[] pathChars = new char[260];
        // 23 is CSIDL_COMMON_PROGRAMS
        Shell32.INSTANCE.SHGetFolderPath(null, 23, null, ShlObj.SHGFP_TYPE_CURRENT, pathChars);
        // Native.toString stops at the first NUL character, so unused buffer slots are dropped.
        return Native.toString(pathChars);
    }

    /**
     * Recursively searches a directory for a file.
     *
     * @param dir to search
     * @param name of the file to locate
     * @return path of the located item, or Optional.empty() if unable to locate file.
     */
    public Optional<Path> recursiveFind(final File dir, final String name) {
        // Depth-first search that returns the first entry whose name matches exactly. Order
        // follows listFiles, which has no defined sort. Anything that is not a directory,
        // including the plain files passed in by the recursive call below, yields empty at once.
        if (!isDirectory(dir)) {
            return Optional.empty();
        }

        // listFiles returns null on an I/O error, and that case is treated as an empty directory.
        final File[] files = dir.listFiles();
        if (files != null) {
            for (final File f : files) {
                // The name is tested before descending, so a directory with a matching name is
                // returned without searching inside it.
                if (f.getName().equals(name)) {
                    return Optional.of(Paths.get(f.getPath()));
                }

                final Optional<Path> path = recursiveFind(f, name);

                if (path.isPresent()) {
                    return path;
                }
            }
        }

        return Optional.empty();
    }

    public <T> void writeListToFile(final Path path, final List<T> listToPersist) throws IOException {
        // try-with-resources closes the ObjectOutputStream before the file stream, which flushes
        // buffered serialized data first.
        try(
                FileOutputStream fileOutputStream = newFileOutputStream(path.toFile());
                ObjectOutputStream outputStream = new ObjectOutputStream(fileOutputStream);
                ){
                // The list and every element must be Serializable, or writeObject throws
                // NotSerializableException.
                outputStream.writeObject(listToPersist);
        }
    }

    /**
     * Reads a single object written by writeListToFile or any other ObjectOutputStream. The cast
     * to T is unchecked, so a type mismatch shows up as a ClassCastException where the caller uses
     * the result, not here.
     */
    @SuppressWarnings("unchecked")
    public <T> T readFile(final Path path) throws ClassNotFoundException, IOException {
        try (
                FileInputStream fileIn = new FileInputStream(path.toFile());
                ObjectInputStream in = new ObjectInputStream(fileIn);
                ){
            return (T) in.readObject();
        }
    }
    public Collection<File> getSubDirectories(final File parentDirectory) {
        // listFiles returns null when the argument is not a directory or cannot be read, and that
        // case becomes an empty list.
        final File[] subDirectories = parentDirectory.listFiles(File::isDirectory);
        // Arrays.asList gives a fixed-size list backed by the array, while the empty fallback is a
        // growable ArrayList, so callers should not depend on being able to add elements.
        return subDirectories != null ? Arrays.asList(subDirectories) : new ArrayList<>();
    }

    /**
     * wrapper call to determine if a file path can be read
     * @param baseDir the directory to check readability of
     * @return boolean
     */
    public boolean fileCanRead(final File baseDir) {
        Objects.requireNonNull(baseDir);
        // Throws NullPointerException for null before querying readability.
        return baseDir.canRead();
    }
    /**
     * Creates a temporary directory
     *
    * @see java.nio.file.Files
     */
    public Path createTempDirectory(final String prefix) throws IOException {
        // Created in the default temporary-file directory; nothing here removes it, so the caller
        // must delete it.
        return Files.createTempDirectory(prefix);
    }
    /**
     * Creates a temporary file
     *
    * @see java.io.File
     */
    public File createTempFile(final String prefix, final String suffix) throws IOException {
        // Created empty in the default temporary-file directory and left in place for the caller
        // to remove.
        return File.createTempFile(prefix, suffix);
    }
    /**
     * Forcibly removes a file.
     *
    * @see org.apache.commons.io.FileUtils
     */
    public void forceDelete(final File file) throws IOException {
        // FileUtils.forceDelete removes directories recursively and signals any failure with an
        // IOException instead of returning false.
        FileUtils.forceDelete(file);
    }
}
