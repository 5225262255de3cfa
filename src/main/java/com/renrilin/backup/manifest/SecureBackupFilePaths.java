/*
 * Stores file ids with encrypted source paths as variable-length entries in a data file and
 * searches them by regular expression. Each entry is a 16-byte file id, a 2-byte path length and
 * the path ciphertext. writePathData appends one entry, and getFileIdsBySourcePath walks the
 * entries from offset 0, decrypting each path. A creation timestamp set by the caller makes the
 * data count as current for one hour, and clear resets it.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileLockException;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * File ids with their encrypted source paths, kept on disk.
 */
public class SecureBackupFilePaths extends DataFile {
	private static final Logger log = Logger.getLogger(SecureBackupFilePaths.class.getName());

	private static final int FILE_ID_SIZE = 16;
	private static final int PATH_LEN_SIZE = 2;
	/**
	 * 18 bytes precede each ciphertext, and the next entry starts FIXED_PORTION_SIZE + pathLen
	 * bytes past this one.
	 */
	public static final int FIXED_PORTION_SIZE = FILE_ID_SIZE + PATH_LEN_SIZE;
	
	private static final int FILE_ID_POS = 0;
	private static final int PATH_LEN_POS = FILE_ID_POS + FILE_ID_SIZE;
	public static final int PATH_POS = PATH_LEN_POS + PATH_LEN_SIZE;
	
	private long createdTimestamp;

	public SecureBackupFilePaths(String path) throws FileNotFoundException, IOException {
		super(path);
	}
	
	@Override
	public SecureBackupFilePaths open() throws FileNotFoundException, FileLockException, IOException {
		if (!isOpen()) {
			super.open();
		}
		return this;
	}
	
	public void setCreatedTimestamp(long createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}
	
	// Current for one hour after creation.
	public synchronized boolean isCurrent() {
		// A timestamp of 0, as after clear or before setCreatedTimestamp, is far older than an
		// hour, so the result is false.
		return (System.currentTimeMillis() - createdTimestamp) < 3600000L;
	}
	
	@Override
	public synchronized void clear() throws IOException {
		super.clear();
		createdTimestamp = 0;
	}
	
	/**
	 * Returns the ids whose decrypted path matches the whole regex; with fileNameOnly set, only
	 * the path's last name component is matched. An invalid regex throws before the file is
	 * touched.
	 */
	public synchronized List<FileId> getFileIdsBySourcePath(String regex, boolean fileNameOnly, Blowfish448 cipher) throws IOException {
		List<FileId> matches = new ArrayList<FileId>();
		Pattern pattern = Pattern.compile(regex);
		super.checkOpen();

		Stopwatch st = new Stopwatch();
		long dataSize = getDataSize();
		log.fine("Start related source regex search..."+ "dataSize=" + dataSize + ", " + this);
		try {
			ByteBuffer fixedBuf = ByteBuffer.allocate(FIXED_PORTION_SIZE);
			short pathLen;
			// Example: an entry at 0 with pathLen 40 puts the next entry at 0 + 18 + 40 = 58.
			for (long entryPos=0; entryPos < dataSize; entryPos += FIXED_PORTION_SIZE + pathLen) {
				fixedBuf.clear();
				super.get(fixedBuf, entryPos);
				fixedBuf.flip();
				FileId fileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
				pathLen = fixedBuf.getShort();
				if (pathLen < 0) {
					throw new DebugException("getFileIdsBySourcePath(): pathLen is NEGATIVE pathLen=" + pathLen + ", entryPos=" + entryPos);
				}
				
				// Entries whose id MD5Value.isNull reports are not decrypted, but their length
				// still advances the scan.
				if (!MD5Value.isNull(fileId)) {
					byte encPathBytes[] = new byte[pathLen];
					super.get(encPathBytes, entryPos + FIXED_PORTION_SIZE);
					String sourcePath = Utf8.newString(cipher.decrypt(encPathBytes));
					String input = fileNameOnly ? new File(sourcePath).getName() : sourcePath;
					if (pattern.matcher(input).matches()) {
						matches.add(fileId);
					}
				}
			}
			log.fine("Done w/ related source regex search. time(ms)=" + st.stop() + ", " + this);
			return matches;
		} catch (IOException e) {
			// I/O errors pass through and leave the file as it is.
			throw e;
		} catch (Exception e) {
			// Any other exception empties the whole file before it is rethrown wrapped in a
			// RuntimeException.
			this.clear();
			throw new RuntimeException("Unexpected Exception w/ related source regex search! CLEARED! " + this + ", " + e, e);
		}
	}

	/**
	 * Writes one entry in the layout the search reads: the id, then the length at the current data
	 * end, then the ciphertext; lengths over 32767 wrap in the short cast.
	 */
	public synchronized void writePathData(BackupFilePathData data) throws IOException {
		super.write(ByteBuffer.wrap(data.getFileId().array()));
		byte encPathBytes[] = data.getEncPathBytes();
		super.writeShort(super.getDataSize(), (short)encPathBytes.length);
		super.write(ByteBuffer.wrap(encPathBytes));
	}

	public static class BackupFilePathData implements Serializable {
		private static final long serialVersionUID = -8907235597750979326L;

		private FileId fileId;
		private byte encPathBytes[];

		public BackupFilePathData(FileId fileId, byte[] encPathBytes) {
			this.fileId = fileId;
			this.encPathBytes = encPathBytes;
		}

		public FileId getFileId() {
			return fileId;
		}

		public byte[] getEncPathBytes() {
			return encPathBytes;
		}
	}
}
