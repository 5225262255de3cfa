package com.renrilin.io;

import com.renrilin.crypto.ByteBufferMD5;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.ReadBufferMD5;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtility {
	private static final Logger log = Logger.getLogger(FileUtility.class.getName());
	public static final char SEP_CHAR = '/';
	public static final String SEP = String.valueOf(SEP_CHAR);
	public static final char DOT_CHAR = '.';
	public static final String DOT = String.valueOf(DOT_CHAR);
	public static final String COLON = ":";
	public static final char COLON_CHAR = ':';
	public static final char LOWER_A_CHAR = 'a';
	public static final String EMPTY = "";
	/**
	 * "//" is the start of a UNC path once separators are fixed.
	 */
	public static final String DRIVE = SEP + SEP;
	public static final String MAC_DEFAULT_VOLUME_NAME = "Macintosh HD";

	private static class CacheEntry {
		private final long lastMod;
		private final long length;
		private final MD5Value checksum;

		public CacheEntry(long timestamp, long length, MD5Value checksum) {
			this.lastMod = timestamp;
			this.length = length;
			this.checksum = checksum;
		}
	}

	public static final String[] MAC_BUNDLE_EXTENSIONS = new String[] { ".oo3", ".rtfd", ".app", ".pages", ".service",
			".pkg", ".mpkg", ".bundle", ".component", ".kext", ".clr", ".slidesaver", ".key", ".graffle", ".bnz",
			".svxsite" };
	/**
	 * Empty, so isBundle is always false on Windows.
	 */
	public static final String[] WIN_BUNDLE_EXTENSIONS = new String[0];
	public static final String WINDOWS_SHORTCUT_EXT = ".lnk";

	/**
	 * 1 MiB; the copy block is 10 MiB (10,485,760 bytes).
	 */
	private static final int MINIMUM_MAP_SIZE = 1024 * 1024;
	private static final long MAX_FILE_TRANSFER_BLOCK_SIZE = 10 * MINIMUM_MAP_SIZE;

	public static final String VOLUMES = "/Volumes/";

	/**
	 * Keyed by absolute path and guarded by its own monitor. Entries are only replaced, never
	 * removed here.
	 */
	private static final Map<String, CacheEntry> fileChecksumCache = new HashMap<String, CacheEntry>();

	/**
	 * 5 MiB (5,242,880 bytes): the single-pass limit in zipFile.
	 */
	private static final int MAX_SINGLE_PASS_SIZE = 5 * 1024 * 1024;

	private static final String ZIP_DIR_TERMINATOR = "/";

	public static boolean ensurePath(String path) {
		return ensurePath(new File(path));
	}

	/**
	 * Returns true when there is no parent or it already exists; only a missing parent is created.
	 */
	public static boolean ensurePath(File file) {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			return mkdirs(parent);
		}
		return true;
	}

	/**
	 * Ensures the file exists and that it is of the correct type.
	 * 
	 * @param file
	 *            the {@link File} to ensure the existence of
	 * @param dir
	 *            if <tt>true</tt>, the file wrapped by <tt>file</tt> is
	 *            created as a directory
	 * @throws IOException
	 *             if the file is not of the type designated by <tt>dir</tt>
	 *             (after any necessary creation actions)
	 */
	public static void ensureExists(File file, boolean dir) throws IOException {
		if (file == null) {
			throw new IOException("FileUtility.ensureExists(): File reference was null; can't complete operation");
		}
		if (!file.exists()) {
			if (dir) {
				mkdirs(file);
			} else {
				file.createNewFile();
			}
		}
		if ((dir && file.isFile()) || (!dir && file.isDirectory())) {
			throw new IOException("FileUtility.ensureExists(): File reference was not expected type; file="
					+ file.getAbsolutePath() + "; dir=" + dir);
		}
	}

	/**
	 * Creates the directory and any missing parents. On Macintosh this is done
	 * one level at a time and volume mount points are never created.
	 * 
	 * @param file
	 *            the file to mkdirs
	 * @return true if the directory was created correctly
	 */
	public static boolean mkdirs(File file) {
		if (SystemProperties.isOs(Os.Macintosh)) {
			return mkdirsOnMac(file);
		}
		return file.mkdirs();
	}

	/**
	 * Resolves the canonical form first, so symbolic links and ".." segments are followed before
	 * the volume test. Returns false if the file already exists. The leaf is tried first; only if
	 * that fails does it walk upward. It stops with false at "/" or a "/Volumes/<name>" mount
	 * point, so those are never created. Example: for /Volumes/Ext/a/b with Ext absent, nothing is
	 * created.
	 */
	public static boolean mkdirsOnMac(File file) {
		if (file.exists()) {
			return false;
		}
		try {
			file = file.getCanonicalFile();
		}
		catch (IOException e) {
			return false;
		}
		if (isSafePathAVolume(fixSeparators(file.getAbsolutePath()), Os.Macintosh)) {
			return false;
		}
		if (file.mkdir()) {
			return true;
		}

		File parent = file.getParentFile();
		// The parent must be created first, then this level is retried. The parent's own call
		// returns false if the parent already exists.
		return parent != null && mkdirsOnMac(parent) && file.mkdir();
	}

	public static boolean mkdir(File file) {
		if (SystemProperties.isOs(Os.Macintosh)) {
			return mkdirOnMac(file);
		}
		return file.mkdir();
	}

	/**
	 * Single-level version of mkdirsOnMac with the same existence and volume checks.
	 */
	public static boolean mkdirOnMac(File file) {
		if (file.exists()) {
			return false;
		}
		try {
			file = file.getCanonicalFile();
		}
		catch (IOException e) {
			return false;
		}
		if (isSafePathAVolume(fixSeparators(file.getAbsolutePath()), Os.Macintosh)) {
			return false;
		}
		return file.mkdir();
	}

	/**
	 * Filesystem roots count as directories. A path that cannot be canonicalized or does not exist
	 * counts as not a directory.
	 */
	public static boolean isDirectory(File file) {
		if (file == null) {
			return false;
		}
		try {
			File trueFile = file.getCanonicalFile();
			if (!trueFile.exists()) {
				return false;
			}
			// if it's a volume, just say it's a directory
			if (trueFile.getParentFile() == null) {
				return true;
			}
			return file.isDirectory();
		}
		catch (IOException e) {
			return false;
		}
	}

	public static boolean isDirectoryEmpty(File file) {
		if (!isDirectory(file)) {
			return false;
		}
		String[] names = file.list();
		return names != null && names.length == 0;
	}

	/**
	 * Expects '/' separators; a one-character path is returned unchanged. Example: "/a/b/" gives
	 * "b", and "name" gives "name".
	 */
	public static String getDirectoryName(String path) {
		if (path.length() == 1) {
			return path;
		}
		if (path.endsWith(SEP)) {
			path = path.substring(0, path.length() - 1);
		}
		int pos = path.lastIndexOf(SEP_CHAR);
		if (pos == -1) {
			return path;
		}
		path = path.substring(pos + 1, path.length());
		return path;
	}

	/**
	 * Compares the absolute path with the canonical one. A symbolic link or a ".." segment makes
	 * them differ and gives false, as does a differently cased name where canonicalization
	 * normalizes case.
	 */
	public static boolean existsWithExactName(File file) {
		if (!file.exists()) {
			return false;
		}
		try {
			String givenPath = fixSeparators(file.getAbsolutePath());
			String realPath = fixSeparators(file.getCanonicalPath());
			return givenPath.equals(realPath);
		}
		catch (IOException e) {
			log.log(Level.WARNING, e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Tests whether the file indicated by <tt>file</tt> is locked.
	 * 
	 * @param file
	 *            the file to test for locked status
	 * @return if <tt>file</tt> is locked, returns <tt>true</tt>
	 */
	public static boolean isLocked(File file) {
		boolean locked = false;
		if (file.exists()) {
			RandomAccessFile raf = null;
			try {
				// "rw" needs write permission, and the exists check above keeps it from creating
				// the file. tryLock returns null when another process holds the lock.
				raf = new RandomAccessFile(file, "rw");
				FileChannel fc = raf.getChannel();
				FileLock lock = fc.tryLock();
				locked = (lock == null);
				if (lock != null) {
					lock.release();
				}
			}
			catch (FileNotFoundException e) {
				// if the file exists but can't be opened, treat it as locked
				if (file.exists()) {
					locked = true;
				}
				else {
					log.warning("FileNotFoundException testing if a file is locked! file=" + file);
				}
			}
			catch (Throwable t) {
				// Any other failure, including a lock already held inside this JVM, is logged and
				// reported as not locked.
				log.warning("Exception testing if a file is locked! file=" + file + ", " + t);
			}
			finally {
				// cleanup after ourselves
				if (raf != null) {
					try {
						raf.close();
					}
					catch (Throwable t) {
						// ignore
					}
				}
			}
		}
		return locked;
	}

	public static String getSafePath(File file) {
		return getSafePath(file, SystemProperties.getOs());
	}

	public static String getSafePath(File file, Os os) {
		String path = fixSeparators(file.getAbsolutePath());
		// Only the first character is upper-cased: "c:/x" becomes "C:/x".
		if (Os.Windows.equals(os) && path.charAt(0) >= LOWER_A_CHAR) {
			// capitalize drive letter path
			path = path.substring(0, 1).toUpperCase() + path.substring(1);
		}
		return path;
	}

	public static String fixSeparators(String path) {
		if (path == null) {
			return null;
		}
		return path.replace('\\', SEP_CHAR);
	}

	public static String fixSeparatorsToOs(String path, Os os) {
		if (os.equals(Os.Windows)) {
			return path.replace(SEP_CHAR, '\\');
		}
		return path.replace('\\', SEP_CHAR);
	}

	/**
	 * Removes the first colon anywhere, then a leading "//", then one leading "/". Examples:
	 * "C:\d\f" gives "C/d/f"; "//srv/s/f" gives "srv/s/f"; "/usr/x" gives "usr/x".
	 */
	public static String nonAbsolute(String path) {
		path = fixSeparators(path);
		path = path.replaceFirst(COLON, EMPTY);
		if (path.indexOf(DRIVE) == 0) {
			path = path.substring(2);
		}
		if (path.indexOf(SEP_CHAR) == 0) {
			path = path.substring(1);
		}
		return path;
	}

	/**
	 * Tests if the specified object is a sub-file of the passed-in object.
	 * 
	 * @param parentPath
	 *            possible parent File
	 * @param childPath
	 *            possible child File
	 * @return true if the child path starts with the parent path followed by a
	 *         separator and is longer than it
	 */
	public static boolean isParent(File parentPath, File childPath) {
		return isParent(parentPath.getAbsolutePath(), childPath.getAbsolutePath());
	}

	/**
	 * Tests if the specified object is a sub-file of the passed-in object.
	 * 
	 * @param parentPath
	 *            possible parent File's path
	 * @param childPath
	 *            possible child File's path
	 * @return true if the child path starts with the parent path followed by a
	 *         separator and is longer than it
	 */
	public static boolean isParent(String parentPath, String childPath) {
		// Adding the separator keeps "/a/bc" from counting as under "/a/b". Requiring a longer
		// child means a path is never its own parent. This is a plain, case-sensitive string test
		// with no canonicalization.
		String parent = fixSeparators(parentPath);
		if (!parent.endsWith(SEP)) {
			parent += SEP_CHAR;
		}
		String child = fixSeparators(childPath);
		return child.length() > parent.length() && child.startsWith(parent);
	}

	public static void copyFiles(File toDir, File... files) throws IOException {
		FileUtility.mkdirs(toDir);
		if (toDir.exists() && toDir.isDirectory()) {
			for (File file : files) {
				try {
					FileUtility.copyFile(file, toDir);
				}
				catch (IOException e) {
					log.log(Level.WARNING, "File could not be copied: " + file.getAbsolutePath());
					throw e;
				}
			}
		}
		else {
			log.warning("copyFiles: toDir must be a valid directory!");
		}
	}

	public static File copyFile(File orig, File copy) throws IOException {
		// A missing source is created empty, so copying it produces an empty copy rather than
		// FileNotFoundException.
		FileUtility.ensurePath(orig);
		orig.createNewFile();
		FileUtility.ensurePath(copy);
		File copyFile = copy;
		// When the target is an existing directory, the copy goes inside it under the source's
		// name.
		if (copy.exists() && copy.isDirectory()) {
			copyFile = new File(copy.getAbsolutePath() + SEP + orig.getName());
		}
		FileChannel origChannel = null;
		FileChannel copyChannel = null;
		try {
			origChannel = new FileInputStream(orig).getChannel();
			copyChannel = new FileOutputStream(copyFile).getChannel();
			long position = 0L;
			long numTransferred;
			// transferTo may move fewer bytes than asked, so the copy loops until a call moves
			// nothing. Example: a 25 MiB file moves as 10, 10 and 5 MiB, then 0.
			do {
				long blockSize = MAX_FILE_TRANSFER_BLOCK_SIZE;
				numTransferred = origChannel.transferTo(position, MAX_FILE_TRANSFER_BLOCK_SIZE, copyChannel);
				position += numTransferred;
			} while (numTransferred > 0);
			return copyFile;
		}
		finally {
			IOUtil.close(origChannel);
			IOUtil.close(copyChannel);
		}
	}

	/**
	 * Transfers the first size bytes of the channel to the target. transferTo may move fewer bytes
	 * than asked, so it is called until all are moved or a call moves nothing.
	 *
	 * @return the number of bytes moved
	 */
	public static long transferTo(FileChannel channel, long size, WritableByteChannel target) throws IOException {
		long position = 0L;
		while (position < size) {
			long numTransferred = channel.transferTo(position, size - position, target);
			if (numTransferred <= 0) {
				break;
			}
			position += numTransferred;
		}
		return position;
	}

	/**
	 * A directory whose listing fails counts as empty.
	 */
	public static boolean isEmptyDirectory(File file) {
		if (file.isDirectory()) {
			String files[] = file.list();
			return (files == null || files.length == 0);
		}
		return false;
	}

	public static boolean deleteAll(File file) {
		return deleteAll(file, true);
	}

	public static boolean deleteAll(File file, boolean removeDir) {
		return deleteAll(file, removeDir, true);
	}

	public static boolean deleteAll(File file, boolean removeDirs, boolean removeTop) {
		if (isDirectory(file)) {
			File[] files = file.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					// Stops at the first failure, leaving the remaining entries in place.
					if (!deleteAll(files[i], removeDirs, true)) {
						return false;
					}
				}
			}
		}
		// With removeDirs false, directories are kept and only files go. With removeTop false, the
		// given file itself is kept. Children are always removed, subject to removeDirs.
		return removeTop ? ((isDirectory(file) && !removeDirs) ? true : file.delete()) : true;
	}

	/**
	 * Deletes all files in the specified dir that match the regex.
	 * 
	 * @param directory
	 *            the directory to filter (not recursive).
	 * @param patternRegex
	 *            Java regex pattern of the files to delete
	 * @return the number of files matched and deleted.
	 */
	public static int deleteFiles(File directory, String patternRegex) {
		int numDeleted = 0;
		// Not recursive. Files whose delete fails are not counted; a failed listing gives 0.
		File[] files = directory.listFiles(new PatternFileFilter(patternRegex));
		if (files != null && files.length > 0) {
			for (File file : files) {
				if (file.delete()) {
					numDeleted++;
				}
			}
		}
		return numDeleted;
	}

	/**
	 * Generates an MD5 checksum for a File.
	 */
	public static MD5Value generateFileChecksum(File file) throws FileNotFoundException, IOException {
		return generateFileChecksum(file, false, false);
	}

	/**
	 * Generates an MD5 checksum for a File. Optionally uses a cache to store
	 * MD5 checksums.
	 * 
	 * @param file
	 *            the file to MD5
	 * @param readBuffer
	 *            if <tt>true</tt>, uses an {@link ReadBuffer} to do the file
	 *            reads
	 * @param cache
	 *            if <tt>true</tt>, stores computed MD5 hashes in a private
	 *            {@link Map}
	 * @return calculated MD5 hash value in {@link MD5Value} form
	 */
	public static MD5Value generateFileChecksum(File file, boolean readBuffer, boolean cache)
			throws FileNotFoundException, IOException {
		// The whole lookup and hashing run under the cache's monitor, so checksums are computed
		// one at a time across all threads, even with cache false. Size and time are read before
		// hashing and stored with the result.
		synchronized (fileChecksumCache) {
			String absPath = file.getAbsolutePath();
			long lastMod = file.lastModified();
			long length = file.length();
			CacheEntry entry = null;
			if (cache) {
				entry = fileChecksumCache.get(absPath);
			}
			// A cached value is reused only while both lastModified and length still match the
			// file. A change that keeps both leaves the old checksum in place.
			if (!cache || entry == null || entry.lastMod != lastMod || entry.length != length) {
				byte[] digest = null;
				// on a directory, return the MD5 of the path so the result is
				// at least consistent
				if (isDirectory(file)) {
					MD5 md5 = new MD5();
					md5.update(file.getPath());
					digest = md5.getValue();
				}
				else {
					FileChannel fc = null;
					try {
						fc = new RandomAccessFile(file, "r").getChannel();
						if (readBuffer) {
							FileChannelReadBuffer buf = new FileChannelReadBuffer(fc);
							ReadBufferMD5 md5 = new ReadBufferMD5();
							md5.update(buf);
							digest = md5.getValue();
						}
						else {
							ByteBufferMD5 bbMD5 = new ByteBufferMD5();
							ByteBuffer byteBuffer = null;
							long len = file.length();
							// Files under 1 MiB (1,048,576 bytes) are read into a heap buffer;
							// larger ones are memory mapped.
							if (len < MINIMUM_MAP_SIZE) {
								// small files are read fully instead of being
								// memory mapped
								byteBuffer = ByteBuffer.allocate((int) len);
								fc.read(byteBuffer);
								bbMD5.update(byteBuffer);
							}
							else {
								// Integer.MAX_VALUE >> 3 is 268,435,455 bytes per mapped region. A
								// 600,000,000-byte file is mapped as 268,435,455 + 268,435,455 +
								// 63,129,090 bytes, fed to the digest in order.
								long max = Integer.MAX_VALUE >> 3; // about
																	// 256 MB
																	// per
																	// mapped
																	// region
								if (len > max) {
									long pos = 0;
									while (pos < len) {
										long size = max;
										// don't exceed the file length
										if (pos + size > len) {
											size = len - pos;
										}
										byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, pos, size);
										bbMD5.update(byteBuffer);
										pos += size;
										byteBuffer = null; // remove reference
															// to allow gc
									}
								}
								else {
									byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, len);
									bbMD5.update(byteBuffer);
								}
								byteBuffer = null;
							}
							digest = bbMD5.getValue();
						}
					}
					finally {
						if (fc != null) {
							fc.close();
						}
					}
				}
				// An entry is built even without caching; it is only the holder for the returned
				// checksum.
				entry = new CacheEntry(lastMod, length, new MD5Value(digest));
				if (cache) {
					fileChecksumCache.put(absPath, entry);
				}
			}
			return entry.checksum;
		}
	}

	/**
	 * Create the ZIP file
	 */
	public static File zip(File sFile) throws IOException {
		return zip(new File[] { sFile }, new File(sFile.getAbsolutePath() + ".zip"), null);
	}

	/**
	 * Create the ZIP file
	 */
	public static File zip(File sFile, IZipCallBack callback) throws IOException {
		return zip(sFile, new File(sFile.getAbsolutePath() + ".zip"), callback);
	}

	/**
	 * Create the ZIP file
	 */
	public static File zip(File sFile, File archiveName, IZipCallBack callback) throws IOException {
		return zip(new File[] { sFile }, archiveName, callback);
	}

	/**
	 * Create the ZIP file
	 */
	public static File zip(File sFile, File archiveName) throws IOException {
		return zip(new File[] { sFile }, archiveName, null);
	}

	public static File zip(File[] sFiles, File archiveName) throws IOException {
		return zip(sFiles, archiveName, null);
	}

	/**
	 * Create the ZIP file
	 */
	public static File zip(File[] sFiles, File archiveName, IZipCallBack callback) throws IOException {
		C42ZipOutputStream zos = new C42ZipOutputStream(new BufferedOutputStream(new FileOutputStream(archiveName)),
				callback);
		// Closing writes the archive's directory, so a failed close is thrown like a failed write.
		zos.setMethod(ZipOutputStream.DEFLATED);

		try {
			for (int i = 0; i < sFiles.length; i++) {
				zip(zos, sFiles[i], null);
			}

			// Complete the ZIP file
			zos.close();
		}
		finally {
			// Only ends the stream after an earlier failure, which is the one thrown.
			if (zos != null) {
				try {
					zos.close();
				}
				catch (IOException e) {
					// ignore
				}
			}
		}
		return archiveName;
	}

	/**
	 * Zip single file
	 * 
	 * @param sFile
	 *            File to add
	 * @param parentName
	 *            Name of parent directory in zip file if any
	 * @throws IOException
	 */
	private static void zip(ZipOutputStream zos, File sFile, String parentName) throws IOException {

		// Parent names are passed without a trailing separator; it is added here. Example: "docs"
		// becomes "docs/".
		String adjustedParentName = (parentName != null) ? parentName + ZIP_DIR_TERMINATOR : "";

		if (!sFile.exists() || !sFile.canRead()) {
			if (sFile.isDirectory()) {
				// directory can exist but can't be readable as it will be empty
				// directory
			}
			else {
				throw new FileNotFoundException("File is not accessible; file=" + sFile.getAbsolutePath());
			}
		}

		zipFile(zos, sFile, adjustedParentName);

		// If it is directory ...
		if (sFile.isDirectory()) {
			log.finer("DIRECTORY; file=" + sFile.getAbsolutePath());

			// Recursive with each file in the parent
			File[] children = sFile.listFiles();
			if (children == null) {
				children = new File[0];
			}
			for (File child : children) {
				zip(zos, child, adjustedParentName + sFile.getName());
			}
		}
		else {
			log.finer("GOOD FILE; file=" + sFile.getAbsolutePath());
		}

	}

	/**
	 * Write to the file to the zip output stream
	 * 
	 * @param zos
	 *            Output stream for zip
	 * @param file
	 *            File to write
	 * @param parentName
	 *            Name of the parent directory if any
	 * @throws IOException
	 */
	private static void zipFile(ZipOutputStream zos, File file, String parentName) throws IOException {
		try {
			if (file.isDirectory()) {
				/**
				 * Added directory to zip entry so that empty directories are
				 * included in zip
				 * 
				 * Directory should have no file inside and length should be
				 * zero.
				 */
				if ((file.listFiles() == null || file.listFiles().length == 0)) {
					// Only empty directories get their own entry, named with a trailing '/'.
					// Non-empty ones are implied by their children's names.
					ZipEntry entry = new ZipEntry(parentName + file.getName() + ZIP_DIR_TERMINATOR);
					entry.setMethod(ZipEntry.DEFLATED);
					zos.putNextEntry(entry);
				}
			}
			else {
				CRC32 crc = new CRC32();
				// Example: parentName "docs/" gives "docs/a.txt". The empty parentName of a
				// top-level file becomes "/", giving "/a.txt".
				parentName = parentName != null && parentName.endsWith(ZIP_DIR_TERMINATOR) ? parentName
						: parentName + ZIP_DIR_TERMINATOR;
				ZipEntry entry = new ZipEntry(parentName + file.getName());
				entry.setMethod(ZipEntry.DEFLATED);

				entry.setSize(file.length());

				// For files less than size 5MB will create a byte buffer and
				// read the data at once. For files larger than 5 MB buffered
				// stream will
				// be used to write the data

				if (file.length() < MAX_SINGLE_PASS_SIZE) {
					byte[] byteArray = readBytes(file.getAbsolutePath());
					int byteArraySize = byteArray.length;
					crc.update(byteArray, 0, byteArraySize);
					entry.setCrc(crc.getValue());
					zos.putNextEntry(entry);
					zos.write(byteArray, 0, byteArraySize);
				}
				else {
					BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file));
					byte[] byteArray = new byte[2048];
					try {
						int bytesRead = fis.read(byteArray);
						while (bytesRead >= 0) {
							crc.update(byteArray, 0, bytesRead);
							bytesRead = fis.read(byteArray);
						}
						entry.setCrc(crc.getValue());
						zos.putNextEntry(entry);
						// reopen the file to read it a second time for the
						// entry data
						fis.close();
						fis = new BufferedInputStream(new FileInputStream(file));
						bytesRead = fis.read(byteArray);
						while (bytesRead >= 0) {
							zos.write(byteArray, 0, bytesRead);
							bytesRead = fis.read(byteArray);
						}
					}
					finally {
						if (fis != null) {
							fis.close();
						}
					}
				}
			}
		}
		finally {
			if (zos != null) {
				// closeEntry does nothing when no entry was opened, as for a non-empty directory.
				zos.closeEntry();
			}
		}
	}

	/**
	 * Extract the zip file to the specified folder
	 */
	public static void unzip(File inputFile, File outputFolder) throws IOException {

		assert inputFile.canRead() && inputFile.isFile();
		assert outputFolder.canWrite() && isDirectory(outputFolder) && outputFolder.exists();

		int BUFFER = 2048;
		BufferedOutputStream dest = null;

		FileInputStream fis = new FileInputStream(inputFile);
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			// Directory entries are skipped, so directories are created only as parents of
			// extracted files. An empty directory in the archive is not recreated.
			if (entry.isDirectory()) {
				continue;
			}
			int count;
			byte data[] = new byte[BUFFER];
			// write the files to the disk
			String outputFilename = getSafePath(outputFolder) + SEP + entry.getName();
			File outputFile = new File(outputFilename);

			// reject entries that would be written outside of the output folder
			String outputRoot = outputFolder.getCanonicalPath() + File.separator;
			if (!outputFile.getCanonicalPath().startsWith(outputRoot)) {
				throw new IOException("Zip entry is outside of the target folder: " + entry.getName());
			}

			boolean mkdirs = ensurePath(outputFile);
			if (!mkdirs) {
				// A failed directory creation surfaces as a RuntimeException, not an IOException.
				throw new RuntimeException("Unable to extract files, failed to mkdirs. file=" + outputFile);
			}

			FileOutputStream fos = new FileOutputStream(outputFile);
			dest = new BufferedOutputStream(fos, BUFFER);
			while ((count = zis.read(data, 0, BUFFER)) != -1) {
				dest.write(data, 0, count);
			}
			dest.flush();
			dest.close();
		}
		zis.close();
	}

	/**
	 * Compresses a file with the gzip algorithm
	 * 
	 * @param inputFile
	 * @param outputFile
	 * @throws CompressionIOException
	 */
	public static void gzip(File inputFile, File outputFile) throws CompressionIOException {
		gzip(inputFile, outputFile, null);
	}

	/**
	 * Compresses a file with the gzip algorithm
	 * 
	 * @param inputFile
	 * @param outputFile
	 * @throws CompressionIOException
	 */
	public static void gzip(File inputFile, File outputFile, Control control) throws CompressionIOException {
		try {
			InputStream in = new FileInputStream(inputFile);
			GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(outputFile), 16384);
			FileUtility.transfer(in, out, control);
			in.close();
			out.close();
		}
		catch (IOException e) {
			throw new CompressionIOException("IOException in gzip", e);
		}
	}

	/**
	 * Decompresses a file with the gzip algorithm
	 * 
	 * @param inputFile
	 * @param outputFile
	 * @throws CompressionIOException
	 */
	public static void gunzip(File inputFile, File outputFile) throws CompressionIOException {
		gunzip(inputFile, outputFile, null);
	}

	/**
	 * Decompresses a file with the gzip algorithm
	 * 
	 * @param inputFile
	 * @param outputFile
	 * @throws CompressionIOException
	 */
	public static void gunzip(File inputFile, File outputFile, Control control) throws CompressionIOException {
		try {
			InputStream in = new GZIPInputStream(new FileInputStream(inputFile), 16384);
			OutputStream out = new FileOutputStream(outputFile);
			FileUtility.transfer(in, out, control);
			in.close();
			out.close();
		}
		catch (IOException e) {
			throw new CompressionIOException("IOException in gunzip", e);
		}
	}

	private static void transfer(InputStream in, OutputStream out, Control control) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		int total = 0;
		int checkSize = 524288;
		int controlCheck = checkSize;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
			if (control != null) {
				total += len;
				// control.check runs about every 512 KiB. With 8192-byte reads, the first check is
				// at 532,480 bytes and the next threshold is 1,056,768.
				if (total > controlCheck) {
					controlCheck = total + checkSize;
					control.check();
				}
			}
		}
	}

	/**
	 * Inject a string at the position before the extension of the given file
	 * path if any extension exists, else to the end of the file's name.
	 * <p>
	 * Examples:
	 * 
	 * <pre>
	 * {@code
	 * inject("docs/file.txt", "_postfix"); // returns "docs/file_postfix.txt"
	 * inject("docs/readme", "_postfix"); // returns "docs/readme_postfix"
	 * }
	 * </pre>
	 * 
	 * @param path
	 *            the path to modify; usually file.getPath()
	 * @param insert
	 *            a string to insert before the extension
	 * @return the file path with <tt>insert</tt> injected before the extension
	 */
	public static String inject(String path, String insert) {
		// Uses the last dot anywhere in the path, including a directory name: "my.dir/readme"
		// gives "my_postfix.dir/readme".
		int lastIndexOf = path.lastIndexOf(DOT_CHAR);
		return (lastIndexOf > -1) ? path.substring(0, lastIndexOf) + insert + path.substring(lastIndexOf) : path + insert;
	}

	/**
	 * Prepends a string to the file name. This name is not necessarily same as
	 * the simple name of a file.
	 * 
	 * @param path
	 *            the path to modify; usually file.getPath()
	 * @param prefix
	 *            a string to prepend to the file name
	 * @return the file path with <tt>prefix</tt> prepended as the simple file
	 *         name
	 */
	public static String prepend(File path, String prefix) {
		String parent = path.getParent();
		// The parent is joined with '/' on every OS.
		return (parent != null ? parent + SEP : "") + prefix + path.getName();
	}

	public static void writeBytesParanoid(String path, byte[] bytesToWrite) throws FileNotFoundException, IOException {

		if (!LangUtils.hasValue(path)) {
			return;
		}
		if (!LangUtils.hasValue(path)) {
			return;
		}

		int attempts = 3;
		int delayBetweenAttempts = 1000;

		try {
			// write the bytes, read the results back, check its ok
			boolean success = false;
			int bytesWritten = 0;
			// Each attempt wraps the array anew, because a write consumes the buffer's position.
			// Up to 3 durable writes are each verified by reading the file back, with 1 s between
			// attempts.
			for (int i = 0; i < attempts; i++) {
				bytesWritten = writeBytesDurable(path, ByteBuffer.wrap(bytesToWrite));
				if (bytesWritten == bytesToWrite.length) {
					byte[] bytes = readBytes(path);
					if (ByteArray.equals(bytesToWrite, bytes)) {
						success = true;
						break;
					}
					log.log(Level.WARNING, "Unable to write bytes, verify mismatch. file=" + path);
				}
				else {
					log.log(Level.WARNING, "Unable to write bytes, not all bytes written. file=" + path);
				}
				Thread.sleep(delayBetweenAttempts);
			}
			if (!success) {
				throw new IOException("Unable to write bytes, failed after " + attempts + " attempts. file=" + path);
			}
		}
		catch (InterruptedException e) {
			throw new IOException("Unable to write bytes, interrupted during retry. file=" + path);
		}
	}

	/**
	 * Writes the given bytes to the specified file.
	 * 
	 * @param path
	 *            The file to be written to.
	 * @param bytesToWrite
	 *            The bytes to write.
	 * @return the number of bytes written
	 */
	public static int writeBytes(String path, byte[] bytesToWrite) throws FileNotFoundException, IOException {
		return writeBytes(path, ByteBuffer.wrap(bytesToWrite), false);
	}

	public static int writeBytes(String path, ByteBuffer bytesToWrite) throws FileNotFoundException, IOException {
		return writeBytes(path, bytesToWrite, false);
	}

	/**
	 * Writes the given bytes to the specified file and then calls
	 * {@link FileChannel#force(boolean)} before closing the file.
	 * 
	 * @return the number of bytes written
	 */
	public static int writeBytesDurable(String path, byte[] bytesToWrite) throws FileNotFoundException, IOException {
		return writeBytes(path, ByteBuffer.wrap(bytesToWrite), true);
	}

	/**
	 * Writes the given bytes to the specified file and then calls
	 * {@link FileChannel#force(boolean)} before closing the file.
	 * 
	 * @return the number of bytes written
	 */
	public static int writeBytesDurable(String path, ByteBuffer bytesToWrite) throws FileNotFoundException,
			IOException {
		return writeBytes(path, bytesToWrite, true);
	}

	private static int writeBytes(String path, ByteBuffer bytesToWrite, boolean force) throws FileNotFoundException,
			IOException {

		// ensure the dir is structurally ok
		ensurePath(path);

		// write bytes
		FileChannel fc = new FileOutputStream(path).getChannel();
		int totalBytesWritten = 0;
		try {
			int bytesWritten;
			do {
				bytesWritten = fc.write(bytesToWrite);
				totalBytesWritten += bytesWritten;
			}
			while (bytesToWrite.hasRemaining() && bytesWritten > 0);
			return totalBytesWritten;
		}
		finally {
			// force runs in finally, so data and metadata are flushed before close even when a
			// write threw.
			if (force) {
				fc.force(true);
			}
			IOUtil.close(fc);
		}
	}

	public static byte[] readBytes(String path) throws FileNotFoundException, IOException {
		FileChannel chan = new FileInputStream(path).getChannel();
		try {
			int len = (int) chan.size();
			ByteBuffer buf = ByteBuffer.allocate(len);
			chan.read(buf);
			return buf.array();
		}
		finally {
			IOUtil.close(chan);
		}
	}

	public static String readTextFile(String path) throws FileNotFoundException, IOException {
		File f = new File(path);
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = new BufferedReader(new FileReader(f));
		try {
			String line = reader.readLine();
			while (line != null) {
				// Every line, including the last, ends with "\n", whatever the file's original
				// line endings were. An empty file gives "". Reads in the platform default
				// charset.
				builder.append(line).append("\n");
				line = reader.readLine();
			}
		}
		finally {
			reader.close();
		}
		return builder.toString();
	}

	/**
	 * Characters 0-31 are rejected on every OS; Windows also rejects its reserved punctuation.
	 */
	public static boolean isValidFilenameCharacter(char c, Os os) {
		if (Os.Windows.equals(os)) {
			return (c > 31) && c != '<' && c != '>' && c != '"' && c != '/' && c != '\\' && c != '|' && c != ':'
					&& c != '*' && c != '?';
		}
		return c > 31 && c != '/';
	}

	public static void log(File file) {
		FileUtility.log(file, Level.INFO);
	}

	public static void log(File file, Level level) {
		try {
			log.log(level, "" + file);
			log.log(level, "+ length=" + file.length());
			log.log(level, "+ isAbsolute=" + file.isAbsolute());
			log.log(level, "+ isDirectory=" + isDirectory(file));
			log.log(level, "+ isFile=" + file.isFile());
			log.log(level, "+ isHidden=" + file.isHidden());
			log.log(level, "+ getParent=" + file.getParent());
			log.log(level, "+ getName=" + file.getName());
			log.log(level, "+ getPath=" + file.getPath());
			log.log(level, "+ getAbsolutePath=" + file.getAbsolutePath());
			File absFile = file.getAbsoluteFile();
			log.log(level, "+ absFile=" + absFile);
			log.log(level, "+ absFile=" + absFile.getAbsoluteFile());
			// An IOException here skips the remaining lines.
			log.log(level, "+ getCanonicalPath=" + file.getCanonicalPath());
			log.log(level, "+ getSafePath=" + FileUtility.getSafePath(file));
			log.log(level, "+ nonAbsolute=" + FileUtility.nonAbsolute(file.getPath()));
			log.log(level, "+ nonAbsolute safePath=" + FileUtility.nonAbsolute(FileUtility.getSafePath(file)));
			File[] files = file.listFiles();
			log.log(level, "+ files=" + ((files != null) ? "" + Arrays.asList(files) : ""));
		}
		catch (IOException e) {
			log.log(Level.WARNING, "Exception logging file info " + e, e);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length > 2 && args[0].equals("zip")) {
			int fIndex = 0;
			File files[] = new File[args.length - 2];
			for (int i = 1; i < args.length - 1; i++) {
				files[fIndex] = new File(args[i]);
				if (!files[fIndex].exists()) {
					throw new IOException("File does not exist: " + files[fIndex].getAbsolutePath());
				}
				fIndex++;
			}
			String zipFileName = args[args.length - 1];
			File zipFile = new File(zipFileName);
			if (zipFile.exists()) {
				throw new IOException("zip file already exists: " + zipFile.getAbsolutePath());
			}
			zip(files, zipFile);
			return;
		}

		try {
			File orig = new File("/Users/demo_user/OSXHIGuidelines.pdf");
			File copy = new File("/Users/demo_user/OSXHIGuidelines.pdf.copy");
			copy.delete();
			MD5Value origMd5 = generateFileChecksum(orig);
			System.out.println("copy: before - len=" + orig.length());
			Stopwatch st = new Stopwatch();
			copyFile(orig, copy);
			System.out.println("copy: done - time(ms)=" + st.stop() + ", len=" + copy.length());
			MD5Value copyMd5 = generateFileChecksum(copy);
			System.out.println("MD5 matches: " + origMd5.equals(copyMd5));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void md5(File file) throws IOException {
		Stopwatch st = new Stopwatch();
		MD5Value value = generateFileChecksum(file);
		System.out.println("md5: ms=" + st.stop() + " " + value + " " + file);
	}

	/**
	 * Gets the volume name ("drive letter") of the path indicated by
	 * <tt>name</tt>.
	 * 
	 * @param name
	 *            the name for which to get the volume name (might not be an
	 *            absolute path!)
	 * @return the characters making up the drive letter <tt>name</tt> is the
	 *         path to
	 * @throws IOException
	 */
	public static String getVolumeName(String name) throws IOException {
		name = fixSeparators(name);
		if (!LangUtils.hasValue(name)) {
			return null;
		}
		if (SystemProperties.isOs(Os.Windows)) {
			// if the file points to a UNC path, return the server/share name
			if (name.startsWith(DRIVE) && name.length() > 2) {
				int index = name.indexOf(SEP_CHAR, 2);
				if (index > 2) {
					return name.substring(2, index);
				}
			}
			// normal windows path
			else if (name.length() >= 3) {
				String sub = name.substring(1, 3);
				if (sub.equals(COLON + SEP)) {
					return name.substring(0, 1);
				}
			}
		}
		else if (SystemProperties.isOs(Os.Macintosh)) {
			// check if a volume has been mounted under /Volumes/
			String volName = getMacVolumeName(name);
			if (volName != null) {
				return volName;
			}
			// if it is the first volume (like Windows C:), return that name
			File[] volumes = new File(VOLUMES).listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return pathname.isDirectory() && pathname.exists() && !pathname.isHidden();
				}
			});
			for (File f : volumes) {
				if (f.getCanonicalPath().equals(SEP)) {
					return f.getName();
				}
			}
		}
		// default return a null volume name
		return null;
	}

	/**
	 * Expects '/' separators. "/Volumes/Ext/a" and "/Volumes/Ext" both give "Ext"; "/Volumes/"
	 * gives null.
	 */
	public static String getMacVolumeName(String name) {
		if (name.startsWith(VOLUMES)) {
			int endIndex = name.indexOf(SEP_CHAR, VOLUMES.length());
			if (endIndex > VOLUMES.length()) {
				return name.substring(VOLUMES.length(), endIndex);
			}
			else if (name.length() > VOLUMES.length()) {
				return name.substring(VOLUMES.length());
			}
		}
		return null;
	}

	/**
	 * An existing canonical root is a volume, and an existing non-directory is not. Anything else,
	 * including paths that don't exist, falls back to the string test.
	 */
	public static boolean isVolume(File file, Os os) {
		try {
			File trueFile = file.getCanonicalFile();
			if (trueFile.exists()) {
				// If the file has no parent and exists, it must be a volume and
				// therefore a filesystem root.
				if (trueFile.getParentFile() == null) {
					return true;
				}
				// Otherwise, we check if it is a file. If it is a file, we can
				// eliminate this file from consideration as it cannot be a
				// Volume.
				if (!isDirectory(trueFile)) {
					return false;
				}
			}
		}
		catch (IOException e) {
			// continue to check...
		}
		// Ensure consistent path separators. File(...).getAbsolutePath() can
		// return different path separators on Windows (e.g. '\' vs '/') and it
		// makes comparison complicated.
		String name = fixSeparators(file.getAbsolutePath());
		return isSafePathAVolume(name, os);
	}

	public static boolean isSafePathAVolume(String safePath, Os os) {
		if (Os.Windows.equals(os)) {
			// Windows volumes are "C:" or "C:/": two or three characters with the colon second.
			boolean volume = (safePath.length() <= 3 && safePath.length() > 1 && safePath.charAt(1) == ':');
			return volume;
		}
		if (safePath.equals(SEP)) {
			return true;
		}
		// on Macintosh, mount points directly under /Volumes/ are volumes
		if (Os.Macintosh.equals(os) && safePath.startsWith(VOLUMES) && safePath.length() > VOLUMES.length()) {
			int sepInd = safePath.indexOf(SEP_CHAR, VOLUMES.length());
			return sepInd == -1 || sepInd == safePath.length() - 1;
		}
		return false;
	}

	/**
	 * Matches only paths ending in extension plus '/', ignoring case: "/Apps/Mail.app/" is a
	 * bundle, "/Apps/Mail.app" is not.
	 */
	public static boolean isBundle(String path) {
		if (SystemProperties.isOs(Os.Macintosh)) {
			for (String ext : MAC_BUNDLE_EXTENSIONS) {
				if (path.toLowerCase().endsWith((ext + SEP_CHAR).toLowerCase())) {
					return true;
				}
			}
		}
		else if (SystemProperties.isOs(Os.Windows)) {
			for (String ext : WIN_BUNDLE_EXTENSIONS) {
				if (path.toLowerCase().endsWith(ext + SEP_CHAR)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Recursively walks the filesystem to calculate the size, in bytes, of the
	 * directory or file specified.
	 * 
	 * @param file
	 *            the file or directory to analyze
	 * @return number of bytes used by the given File
	 */
	public static long calcDiskUsage(File file) {
		// Sums logical file lengths; directories that cannot be listed add 0.
		long byteCount = 0l;
		if (file != null && file.exists()) {
			if (file.isFile()) {
				byteCount = file.length();
			}
			else if (file.isDirectory()) {
				String contents[] = file.list();
				if (contents != null) {
					for (String element : contents) {
						byteCount += calcDiskUsage(new File(file, element));
					}
				}
			}
		}
		return byteCount;
	}

	public static File getNextFile(File file) {
		File newFile = null;
		if (file != null) {
			String parentPath = EMPTY;
			File parent = file.getParentFile();
			if (parent != null) {
				parentPath = parent.getAbsolutePath();
			}
			String filename = file.getName();
			String basename = filename;
			String extension = EMPTY;
			int index = filename.lastIndexOf(DOT);
			if (index > 0) {
				basename = filename.substring(0, index);
				extension = DOT + filename.substring(index + 1);
			}
			Integer nextSequence = getNextSequence(file);
			newFile = new File(parentPath + File.separator + basename + '_' + nextSequence + extension);
		}
		return newFile;
	}

	/**
	 * Returns the first free suffix starting at 1; a leading dot is not taken as an extension.
	 * Example: with a_1.txt present, a.txt gives 2. ".profile" is probed as ".profile_1".
	 */
	public static Integer getNextSequence(File file) {
		Integer nextSequence = null;
		if (file != null) {
			File newFile = null;
			int counter = 0;
			String parentPath = EMPTY;
			File parent = file.getParentFile();
			if (parent != null) {
				parentPath = parent.getAbsolutePath();
			}
			String filename = file.getName();
			String basename = filename;
			String extension = EMPTY;
			int index = filename.lastIndexOf(DOT);
			if (index > 0) {
				basename = filename.substring(0, index);
				extension = DOT + filename.substring(index + 1);
			}
			newFile = new File(parentPath + File.separator + basename + '_' + (++counter) + extension);
			while (newFile.exists()) {
				newFile = new File(parentPath + File.separator + basename + '_' + (++counter) + extension);
			}
			nextSequence = counter;
		}
		return nextSequence;
	}

	/**
	 * Uses File equality, which follows the OS's case rules and does not canonicalize.
	 */
	public static boolean equals(String pathA, String pathB) {
		boolean equals = new File(pathA).equals(new File(pathB));
		return equals;
	}

	public static int compareTo(String pathA, String pathB) {
		int compare = new File(pathA).compareTo(new File(pathB));
		return compare;
	}
}
