/*
 * Keeps a persistent, append-only set of FileTodoIndex records in a data file, with two B+ tree
 * index files beside it. One index is keyed by the 20-byte compare key for ordered traversal, the
 * other by the 16-byte file id for lookup, and both map to the file position of a record. The data
 * file starts with a 12-byte header holding the record count and the total source bytes, and each
 * add or remove rewrites it. Removing a record overwrites its first byte with -1 instead of
 * reclaiming the space, so readers skip it. When an index fails to open or disagrees with the
 * data, a flag makes the next public access rebuild both indexes by scanning the whole file.
 */
package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.bplusj.BplusTreeIndexFile;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileLockException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

public final class FileTodoSet extends DataFile {
	private static final Logger log = Logger.getLogger(FileTodoSet.class.getName());

	private final BplusTreeIndexFile keyIndex;
	private final BplusTreeIndexFile fileIdIndex;
	/**
	 * Bytes read before the path: new flag, state, source length, last modified, file id, parent
	 * id, type and a short path length, 53 in all. The path bytes follow.
	 */
	private static final int FIXED_PORTION_SIZE = Byte.SIZE / 8 * 3 + Short.SIZE / 8 + Long.SIZE / 8
			+ Long.SIZE / 8 + 16 * 2;
	/**
	 * Written over the first byte of a record, its new flag, to mark that record removed in place.
	 */
	private static final byte REMOVED = (byte)-1;
	public static final String KEY_INDEX_EXT = "x";
	public static final String ID_INDEX_EXT = "i";
	private static final short MAX_ENC_PATH_LEN = Short.MAX_VALUE;
	/**
	 * Doubles in size when a record does not fit.
	 */
	private ByteBuffer writeBuffer = ByteBuffer.allocate(4096);
	private final ByteBuffer statsBuffer = ByteBuffer.allocate(StatsHeader.TOTAL_LEN);
	/**
	 * Scratch buffer reused by every record read, so those reads must not run at the same time.
	 */
	private final ByteBuffer fixedBuf = ByteBuffer.allocate(FIXED_PORTION_SIZE);
	private int numTodos;
	private long numBytes;
	/**
	 * Starts at zero, so the first call to shouldCommit returns true.
	 */
	private long lastCommitTs;
	/**
	 * Set whenever the indexes are cleared or found out of step with the data. buildIndexes resets
	 * it only after a full rebuild succeeds.
	 */
	private boolean reindex;

	/**
	 * The index files sit next to the data file, named by appending the two extensions to its
	 * path.
	 */
	public FileTodoSet(String path) {
		super(path);
		this.keyIndex = new BplusTreeIndexFile(super.getPath() + KEY_INDEX_EXT,
				FileTodoIndex.COMPARE_KEY_LEN);
		this.fileIdIndex = new BplusTreeIndexFile(super.getPath() + ID_INDEX_EXT, 16);
	}

	@Override
	public FileTodoSet open() throws FileNotFoundException, FileLockException, IOException {
		if (!isOpen()) {
			super.open();
			openCompareKeyIndex();
			openFileIdIndex();
		}
		return this;
	}

	/**
	 * If the index fails to open, both indexes are cleared. An index that holds keys while the
	 * data file is empty is also cleared. A data file with records past the header but an empty
	 * key index is flagged for rebuild.
	 */
	private final void openCompareKeyIndex() throws IOException {
		try {
			this.keyIndex.open();
		} catch (Exception e) {
			log.warning("Exception while opening FTS.Key index! Clearing indexes..." + this + ", "
					+ e);
			clearIndexes();
		}
		if (0 == length() && null != this.keyIndex.firstKey()) {
			log.info("File is empty but the FTS.Key index has a key! Clearing indexes..." + this);
			clearIndexes();
		} else if (length() > StatsHeader.TOTAL_LEN && 0 == this.keyIndex.length()) {
			log
					.finer("File has length but no FTS.Key first key, re-build indexes! " + this);
			this.reindex = true;
		}
	}

	/**
	 * Runs the same checks as the compare key index, except that emptiness is tested by the
	 * absence of a first key.
	 */
	private final void openFileIdIndex() throws IOException {
		try {
			this.fileIdIndex.open();
		} catch (Exception e) {
			log.warning("Exception while opening FTS.FileId! Clearing indexes..." + this + ", " + e);
			clearIndexes();
		}
		if (0 == length() && null != this.fileIdIndex.firstKey()) {
			log.info("File is empty but the FTS.FileId has a key! Clearing indexes..." + this);
			clearIndexes();
		} else if (length() > StatsHeader.TOTAL_LEN && null == this.fileIdIndex.firstKey()) {
			log.finer("File has length but no FTS.FileId first key, re-build indexes! " + this);
			this.reindex = true;
		}
	}

	@Override
	public void truncate(long size) throws IOException {
		super.truncate(size);
	}

	@Override
	protected void init() throws IOException {
		super.init();
		if (0 == super.getDataSize()) {
			setStats(0, 0);
		}
		assert (super.getDataSize() >= StatsHeader.TOTAL_LEN) : "Incomplete stats header! " + this;
		loadStats();
	}

	@Override
	protected void cleanup() {
		super.cleanup();
		this.keyIndex.close();
		this.fileIdIndex.close();
	}

	@Override
	public synchronized void clear() throws IOException {
		if (isOpen()) {
			super.clear();
			clearIndexes();
		} else {
			log.fine("FileTodoSet is closed when clearing so delete the files. " + this);
			delete();
			this.keyIndex.delete();
			this.fileIdIndex.delete();
		}
	}

	/**
	 * Setting reindex makes the next public access rescan the data file.
	 */
	private void clearIndexes() throws IOException {
		this.reindex = true;
		this.keyIndex.clear();
		this.fileIdIndex.clear();
	}

	@Override
	public boolean delete() {
		boolean f = super.delete();
		boolean k = this.keyIndex.delete();
		boolean i = this.fileIdIndex.delete();
		return f && k && i;
	}

	/**
	 * If a record with the same file id, length and compare key (and, for non-directories,
	 * last-modified time) already exists, nothing is written and the argument is returned.
	 * Otherwise a new record is written, and the method returns the record it replaced, or null if
	 * there was none. A changed record is marked removed first, so a file id never points at two
	 * live records.
	 */
	public final FileTodoIndex addFileTodoIndex(FileTodoIndex fileTodoIndex) throws IOException {
		buildIndexes();
		FileId fileId = fileTodoIndex.getFileId();
		ByteArray key = fileTodoIndex.getCompareKey();
		FileTodoIndex existing = getFileTodoIndexByFileId(fileId);
		if (null != existing) {
			if (fileTodoIndex.getSourceLength() == existing.getSourceLength()
					&& (fileTodoIndex.isDirectory() || fileTodoIndex.getSourceLastMod() == existing.getSourceLastMod())
					&& key.equals(existing.getCompareKey())) {
				// no changes
				return fileTodoIndex;
			} else {
				// changed so remove current
				removeFileTodoIndex(fileId);
			}
		}
		// write fileTodoIndex to file
		this.writeBuffer.clear();
		// A record too large for the buffer triggers one doubling and a retry. A second overflow
		// reaches the caller.
		try {
			fileTodoIndex.toBytes(this.writeBuffer);
		} catch (BufferOverflowException e) {
			// grow the buffer and retry
			log.warning("Doubling FTS write buffer - current writeBuffer=" + this.writeBuffer
					+ ", fileTodoIndex=" + fileTodoIndex);
			this.writeBuffer = ByteBuffer.allocate(this.writeBuffer.capacity() * 2);
			fileTodoIndex.toBytes(this.writeBuffer);
		}
		this.writeBuffer.flip();
		// New records are appended at the end of the data, which always lies past the 12-byte
		// header.
		long position = getDataSize();
		assert (position >= StatsHeader.TOTAL_LEN) : "FTS index position not beyond the stats header! "
				+ this;
		super.write(this.writeBuffer, position);
		// A single commit flag serves both indexes, so they are flushed together.
		boolean commit = shouldCommit();
		// add to indexes
		this.keyIndex.set(key, position, commit);
		this.fileIdIndex.set(fileId, position, commit);
		adjustStats(1, fileTodoIndex.getSourceLength());
		return existing;
	}

	/**
	 * Returns true at most once every 2000 ms. Index writes made in between wait for a later
	 * commit.
	 */
	private final boolean shouldCommit() {
		long now = System.currentTimeMillis();
		if (now - this.lastCommitTs > 2000) {
			this.lastCommitTs = now;
			return true;
		}
		return false;
	}

	public final void commit() throws IOException {
		this.keyIndex.commit();
		this.fileIdIndex.commit();
	}

	/**
	 * Walks the records in compare key order. A null previous starts at the first key; otherwise
	 * the walk resumes after the key recomputed from previous's fields, so previous must carry the
	 * stored length and time. Keys whose record is marked removed are dropped and skipped. Null
	 * means there are no more records.
	 */
	public final FileTodoIndex getNextFileTodo(FileTodoIndex previous) throws IOException {
		buildIndexes();
		while (true) {
			ByteArray key;
			if (null != previous) {
				ByteArray prevKey = previous.getCompareKey();
				key = this.keyIndex.nextKey(prevKey);
			} else {
				key = this.keyIndex.firstKey();
			}
			if (null == key) {
				return null;
			}
			long position = this.keyIndex.getPosition(key);
			if (position <= -1L) {
				return null;
			}
			FileTodoIndex todo = getFileTodoIndexAtPosition(position);
			if (null != todo) {
				return todo;
			}
			// clean up the index
			this.keyIndex.removeKey(key);
		}
	}

	/**
	 * Marks the record for fileId removed, drops its compare key and subtracts it from the
	 * counters. The key is rebuilt from the length and time stored in the record. Returns true
	 * whenever fileId was indexed, even if the record was already marked removed.
	 */
	public final boolean removeFileTodoIndex(FileId fileId) throws IOException {
		buildIndexes();
		boolean removed = false;
		long position = this.fileIdIndex.getPosition(fileId);
		if (position > -1L) {
			boolean commit = shouldCommit();
			// read the length and lastModified
			this.fixedBuf.clear();
			super.get(this.fixedBuf, position);
			this.fixedBuf.flip();
			byte newFileByte = this.fixedBuf.get(); // new
			if (newFileByte != REMOVED) {
				fixedBuf.get(); // state
				long sourceLength = fixedBuf.getLong(); // srcLen
				long sourceLastMod = fixedBuf.getLong(); // srcLastMod
				// mark as removed!
				super.write(position, REMOVED);
				ByteArray key = FileTodoIndex.getCompareKey(sourceLastMod, sourceLength, fileId);
				// remove from compare key index
				this.keyIndex.removeKey(key, commit);
				adjustStats(-1, -sourceLength);
			} else {
				log.warning("Already removed! fileId=" + fileId + ", " + this);
			}
			// always remove from file id index
			this.fileIdIndex.removeKey(fileId, commit);
			removed = true;
		}
		return removed;
	}

	public final boolean containsFileTodoIndex(FileId fileId) throws IOException {
		buildIndexes();
		long position = this.fileIdIndex.getPosition(fileId);
		return position > -1L;
	}

	public final FileTodoIndex getFileTodoIndex(FileId fileId) throws IOException {
		buildIndexes();
		return getFileTodoIndexByFileId(fileId);
	}

	private final FileTodoIndex getFileTodoIndexByFileId(FileId fileId) throws IOException {
		long position = this.fileIdIndex.getPosition(fileId);
		if (position > -1L) {
			return getFileTodoIndexAtPosition(position);
		}
		return null;
	}

	/**
	 * Decodes the record at the given position, or returns null if it is marked removed. An
	 * unknown state byte reads as neither deleted nor removed. IOExceptions pass through. Any
	 * other failure clears the whole set, data and indexes, and is rethrown as a RuntimeException.
	 */
	private final FileTodoIndex getFileTodoIndexAtPosition(long position) throws IOException {
		boolean deleted;
		boolean removed;
		try {
			this.fixedBuf.clear();
			super.get(this.fixedBuf, position);
			this.fixedBuf.flip();
			byte newFileByte = this.fixedBuf.get(); // new
			if (newFileByte == REMOVED) {
				return null;
			}
			boolean newFile = com.renrilin.io.Byte.toBoolean(newFileByte);
			byte state = fixedBuf.get(); // State
			switch (state) {
				case FileTodoIndex.State.DELETED:
					deleted = true;
					removed = false;
					break;
				case FileTodoIndex.State.REMOVED:
					deleted = true;
					removed = true;
					break;
				default :
					deleted = removed = false;
					break;
			}
			long sourceLength = fixedBuf.getLong(); // srcLen
			long sourceLastMod = fixedBuf.getLong(); // srcLastMod
			FileId fileId = new FileId(MD5Value.getMD5Bytes(fixedBuf)); // fileId
			FileId parentFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf)); // parntFdId
			byte type = fixedBuf.get(); // type
			short pathLen = fixedBuf.getShort(); // pathLen
			if (pathLen < 0 || pathLen > MAX_ENC_PATH_LEN) {
				throw new DebugException("getFileTodoIndexAtPosition(): pathLen is INVALID pathLen="
						+ pathLen + ", position=" + position);
			}
			// The path bytes start right after the 53-byte fixed portion.
			byte[] pathBytes = new byte[pathLen];
			super.get(pathBytes, position + FIXED_PORTION_SIZE);
			BackupFile backupFile = new BackupFile(fileId, parentFileId, type, Utf8
					.newString(pathBytes));
			return new FileTodoIndex(backupFile, newFile, deleted, removed, sourceLength,
					sourceLastMod);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			clear();
			throw new RuntimeException("Unexpected Exception getting file todo index at position="
					+ position + ". FTS CLEARED! " + this + ", " + e, e);
		}
	}

	/**
	 * Does nothing if the other set's data file is missing. Otherwise this set closes, its data
	 * file is replaced by a copy, both indexes are copied, it reopens, and the counters are taken
	 * from the other set's in-memory values.
	 */
	public final void copyFromAnother(FileTodoSet another) throws IOException {
		File other = another.getPath();
		if (other.exists()) {
			// close self
			close();
			// delete our file
			File thisOne = getPath();
			thisOne.delete();
			// copy data file
			FileUtility.copyFile(other, thisOne);
			// copy indexes
			this.keyIndex.copyFromAnother(another.keyIndex);
			this.fileIdIndex.copyFromAnother(another.fileIdIndex);
			// open self
			open();
			// set stats
			setStats(another.getNumTodos(), another.getNumSourceBytes());
		}
	}

	public final int getNumTodos() {
		return this.numTodos;
	}

	public final long getNumSourceBytes() {
		return this.numBytes;
	}

	/**
	 * Rewrites the header at once, so the file holds the new counters.
	 */
	private final void setStats(int numTodos, long numBytes) throws IOException {
		this.numTodos = numTodos;
		this.numBytes = numBytes;
		saveStats();
	}

	/**
	 * Deltas may be negative, as removeFileTodoIndex passes; the header is rewritten each time.
	 */
	private final void adjustStats(int todoAdj, long bytesAdj) throws IOException {
		this.numTodos += todoAdj;
		this.numBytes += bytesAdj;
		saveStats();
	}

	/**
	 * Reads the count and then the byte total from offset 0, in the order saveStats writes them.
	 */
	private final void loadStats() throws IOException {
		this.statsBuffer.clear();
		super.get(this.statsBuffer, 0);
		this.statsBuffer.flip();
		this.numTodos = this.statsBuffer.getInt();
		this.numBytes = this.statsBuffer.getLong();
	}

	private final void saveStats() throws IOException {
		this.statsBuffer.clear();
		this.statsBuffer.putInt(this.numTodos);
		this.statsBuffer.putLong(this.numBytes);
		this.statsBuffer.flip();
		super.write(this.statsBuffer, 0);
	}

	/**
	 * Record count at offset 0 (4 bytes) and byte total at offset 4 (8 bytes), 12 bytes in all;
	 * records begin at offset 12.
	 */
	private interface StatsHeader {
		int NUM_TODOS_SIZE = Integer.SIZE / 8;
		int NUM_BYTES_SIZE = Long.SIZE / 8;
		int NUM_TODOS_POS = 0;
		int NUM_BYTES_POS = NUM_TODOS_POS + NUM_TODOS_SIZE;
		int TOTAL_LEN = NUM_BYTES_POS + NUM_BYTES_SIZE;
	}

	/**
	 * Get a FileIdIterator contained in this FileTodoSet data file.
	 * 
	 * @return FileIdIterator contained in this data file.
	 * @throws IOException If the FileTodoSet file is not open.
	 */
	public final IOIterator<FileId> fileIdIterator() throws IOException {
		buildIndexes();
		return new FileIdIterator(this.fileIdIndex.keyIterator());
	}

	public final int sizeOfKeyIndex() throws IOException {
		buildIndexes();
		return this.keyIndex.getNumberOfKeys();
	}

	public final int sizeOfFileIdIndex() throws IOException {
		buildIndexes();
		return this.fileIdIndex.getNumberOfKeys();
	}

	/**
	 * Rescans every record from offset 12, stepping 53 bytes plus each path length: a record at 12
	 * with a 20-byte path puts the next one at 85. Live records are added back to both indexes and
	 * recounted, and then the header is rewritten. On an IOException the indexes are cleared and
	 * reindex stays set, so the next call tries again; any other failure clears the whole set.
	 */
	private final void buildIndexes() throws IOException {
		if (this.reindex) {
			super.checkOpen();
			Stopwatch st = new Stopwatch();
			// clear the indexes
			clearIndexes();
			// iterate through all of the file todo data and add to indexes if not removed
			long dataSize = getDataSize();
			log.fine("Start building FTS Index...dataSize=" + dataSize);
			try {
				int numTodos = 0;
				long numBytes = 0;
				ByteBuffer fb = this.fixedBuf;
				short pathLen;
				for (long entryPos = StatsHeader.TOTAL_LEN; entryPos < getDataSize(); entryPos += FIXED_PORTION_SIZE
						+ pathLen) {
					fb.clear();
					super.get(fb, entryPos);
					fb.flip();
					byte newFile = fb.get(); // new
					fb.get(); // State
					long sourceLength = fb.getLong(); // srcLen
					long sourceLastMod = fb.getLong(); // srcLastMod
					FileId fileId = new FileId(MD5Value.getMD5Bytes(fb)); // fileId
					// The parent id is skipped, since only the file id is indexed.
					fb.position(fb.position() + 16); // parntFdId
					fb.get(); // type
					pathLen = fb.getShort(); // pathLen
					if (pathLen < 0) { // negative means a corrupt entry, break loudly
						throw new DebugException("buildIndex(): pathLen is NEGATIVE pathLen="
								+ pathLen + ", entryPos=" + entryPos);
					}
					if (newFile != REMOVED) {
						ByteArray key = FileTodoIndex.getCompareKey(sourceLastMod, sourceLength,
								fileId);
						boolean commit = shouldCommit();
						this.keyIndex.set(key, entryPos, commit);
						this.fileIdIndex.set(fileId, entryPos, commit);
						numTodos++;
						numBytes += sourceLength;
					}
				}
				commit();
				setStats(numTodos, numBytes);
				this.reindex = false;
				log.fine("Done building FTS Index! time(ms)=" + st.stop() + ", " + this);
			} catch (IOException e) {
				clearIndexes();
				throw e;
			} catch (Exception e) {
				clear();
				throw new RuntimeException(
						"Unexpected Exception building FTS Index!  FTS CLEARED! " + this + ", " + e,
						e);
			}
		}
	}

	/**
	 * IOIterator of FileIds over the keys of the file id index.
	 */
	public final class FileIdIterator implements IOIterator<FileId> {

		private final IOIterator<ByteArray> keyIter;

		/**
		 * Create a new FileIdIterator.
		 * 
		 * @param keyIter IOIterator<ByteArray> pointing to FileTodoSet data file file ids.
		 */
		public FileIdIterator(IOIterator<ByteArray> keyIter) {
			this.keyIter = keyIter;
		}

		/**
		 * Returns true if the FileTodoSet has more file ids.
		 * 
		 * @return True if the FileTodoSet has more file ids.
		 * @throws IOException If the file is not open.
		 */
		public final boolean hasNext() throws IOException {
			return this.keyIter.hasNext();
		}

		/**
		 * Get the next FileId in the iteration.
		 * 
		 * @return FileId.
		 * @throws IOException If the file is not open.
		 */
		public final FileId next() throws IOException {
			ByteArray key = this.keyIter.next();
			return new FileId(key.array());
		}

		/**
		 * Remove the current index entry.
		 * 
		 * @throws IOException If the file is not open.
		 */
		public final void remove() throws IOException {
			// Removes only the key from the file id index. The record, its compare key and the
			// counters are left unchanged.
			this.keyIter.remove();
		}
	}

	/**
	 * Renames the data file and its two index files only when the old data file exists and the new
	 * name is not taken. The index file names are the data file names with the same extensions
	 * appended.
	 */
	public static void renameFiles(String oldName, String newName) {

		File old = new File(oldName);
		if (old.exists()) {
			File fts = new File(newName);
			if (!fts.exists()) {
				log.info("Renaming FTS from " + old + " to " + fts);
				old.renameTo(fts);
				File oldIdIndex = new File(old + FileTodoSet.ID_INDEX_EXT);
				File idIndex = new File(fts + FileTodoSet.ID_INDEX_EXT);
				oldIdIndex.renameTo(idIndex);
				File oldKeyIndex = new File(old + FileTodoSet.KEY_INDEX_EXT);
				File keyIndex = new File(fts + FileTodoSet.KEY_INDEX_EXT);
				oldKeyIndex.renameTo(keyIndex);
			}
		}
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(super.toString());
		buffer.append(", numTodos = ").append(this.numTodos);
		buffer.append(", numBytes = ").append(this.numBytes);
		buffer.append(", lastCommitTs = ").append(this.lastCommitTs);
		buffer.append("]");
		return buffer.toString();
	}
}
