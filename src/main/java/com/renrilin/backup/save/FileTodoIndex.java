/*
 * Holds one immutable backup to-do entry: a BackupFile, flags for new, deleted and removed, and
 * the source length and last-modified time, built through the static factories. toBytes writes the
 * entry as a flag byte, a state byte and the two longs, followed by the BackupFile's own bytes.
 * getCompareKey derives a 20-byte sort key from a coarse time bucket, a coarse length bucket and
 * the file id. The main method fills a TreeMap with sample entries under those keys and prints
 * them in key order.
 */
package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class FileTodoIndex implements Serializable {

	private static final long serialVersionUID = 3227544482911791999L;

	/**
	 * The state byte that toBytes writes. REMOVED always comes with deleted, because the
	 * constructor forces deleted on whenever removed is set.
	 */
	interface State {
		byte NORMAL = 0;
		byte DELETED = 1;
		byte REMOVED = 2;
	}

	/**
	 * Size of the prefix that toBytes writes before the BackupFile: two bytes plus two longs, 18
	 * bytes in all.
	 */
	static final int TODO_DATA_LEN = Byte.SIZE / 8 + Byte.SIZE / 8 + Long.SIZE / 8
			+ Long.SIZE / 8;

	/**
	 * Four bucket bytes followed by the 16-byte file id, 20 bytes in all.
	 */
	static final int COMPARE_KEY_LEN = Byte.SIZE / 8 * 4 + 16;

	/**
	 * Selects bits 20 to 40 of a millisecond timestamp, so the time part of a key only changes
	 * every 2^20 ms, which is about 17.5 minutes.
	 */
	private static final long LAST_MOD_MASK = 0x1FFFFF00000L;

	/**
	 * Keeps seven bits per key byte, so every bucket byte stays between 0 and 127.
	 */
	private static final byte LENGTH_BYTE_MASK = 0x7F;

	/**
	 * Equal to the bucket mask itself, 16,646,144 bytes.
	 */
	private static final int LENGTH_BUCKET_LIMIT = 0xFE0000; // lengths at or above this share the top length bucket

	private final boolean newFile;
	private final boolean deleted;
	private final boolean removed;
	private final long sourceLength;
	private final long sourceLastMod;
	private final BackupFile backupFile;

	public static FileTodoIndex newIndex(BackupFile backupFile, boolean newFile, long length,
			long lastModified) {
		return new FileTodoIndex(backupFile, newFile, false, false, length, lastModified);
	}

	public static FileTodoIndex newDeletedIndex(BackupFile backupFile, long lastModified) {
		return new FileTodoIndex(backupFile, false, true, false, 0L, lastModified);
	}

	public static FileTodoIndex newRemovedIndex(BackupFile backupFile) {
		return new FileTodoIndex(backupFile, false, true, true, 0L, 0L);
	}

	public static FileTodoIndex newTestIndex(BackupFile backupFile, boolean newFile,
			boolean deleted, boolean removed, long sourceLength, long sourceLastMod) {
		return new FileTodoIndex(backupFile, newFile, deleted, removed, sourceLength, sourceLastMod);
	}

	/**
	 * Setting removed forces deleted to true. Any BackupFile that is not a file gets a source
	 * length of 0, so such entries add no bytes to totals built from this length.
	 */
	FileTodoIndex(BackupFile backupFile, boolean newFile, boolean deleted, boolean removed,
			long sourceLength, long sourceLastMod) {
		this.backupFile = backupFile;
		this.newFile = newFile;
		this.deleted = removed ? true : deleted;
		this.removed = removed;
		this.sourceLength = backupFile.isFile() ? sourceLength : 0;
		this.sourceLastMod = sourceLastMod;
	}

	/**
	 * Returns Object's identity hash, so two entries with equal fields still get different ids;
	 * getFileTodoId does the same.
	 */
	public int getFileTodoIndexId() {
		return super.hashCode();
	}

	/**
	 * Writes the 18-byte prefix in the order FileTodoSet reads it back, then appends the
	 * BackupFile. If the buffer lacks room, a BufferOverflowException reaches the caller.
	 */
	public void toBytes(ByteBuffer buf) {
		buf.put(com.renrilin.io.Byte.fromBoolean(this.newFile));
		byte state;
		if (this.deleted && this.removed) {
			state = State.REMOVED;
		} else if (this.deleted) {
			state = State.DELETED;
		} else {
			state = State.NORMAL;
		}
		buf.put(state);
		buf.putLong(this.sourceLength);
		buf.putLong(this.sourceLastMod);
		this.backupFile.toBytes(buf);
	}

	public int getFileTodoId() {
		return super.hashCode();
	}

	public BackupFile getBackupFile() {
		return this.backupFile;
	}

	public FileId getFileId() {
		return this.backupFile.getFileId();
	}

	public boolean isDirectory() {
		return this.backupFile.isDirectory();
	}

	public boolean isNewFile() {
		return this.newFile;
	}

	public boolean isDeleted() {
		return this.deleted;
	}

	public boolean isRemoved() {
		return this.removed;
	}

	public long getSourceLength() {
		return this.sourceLength;
	}

	public long getSourceLastMod() {
		return this.sourceLastMod;
	}

	public ByteArray getCompareKey() {
		return getCompareKey(this.sourceLastMod, this.sourceLength, getFileId());
	}

	/**
	 * Builds a key whose bytes order by time bucket first, then by length bucket, then by file id.
	 * The trailing file id keeps the keys of different files apart even when both buckets match.
	 */
	public static ByteArray getCompareKey(long sourceLastMod, long sourceLength, FileId fileId) {
		ByteBuffer buf = ByteBuffer.allocate(COMPARE_KEY_LEN);
		long bits = (sourceLastMod & LAST_MOD_MASK) >> 20; // bits 20-40 of the last modified
		// Each 7-bit group is XORed with 0x7F, so a later timestamp gives smaller bytes. For
		// example, time bucket 0 gives 0x7F,0x7F,0x7F and bucket 1 gives 0x7F,0x7F,0x7E.
		byte byte3 = (byte)((bits & LENGTH_BYTE_MASK) ^ LENGTH_BYTE_MASK);
		bits = bits >> 7;
		byte byte2 = (byte)((bits & LENGTH_BYTE_MASK) ^ LENGTH_BYTE_MASK);
		bits = bits >> 7;
		// After two 7-bit shifts of a 21-bit value only 7 bits remain, so this byte needs no extra
		// mask.
		byte byte1 = (byte)((bits) ^ LENGTH_BYTE_MASK);
		buf.put(byte1);
		buf.put(byte2);
		buf.put(byte3);
		byte byte4;
		// Lengths fall into 128 KiB buckets. For 1,048,576 bytes, (0x100000 & 0xFE0000) >> 17 = 8.
		// Any length from 1 to 131,071 gives 0, the same as an empty file. The largest length
		// below the limit gives 126, which leaves 127 for lengths at or above it.
		if (sourceLength == 0) {
			byte4 = 0x00;
		} else if (sourceLength >= LENGTH_BUCKET_LIMIT) {
			byte4 = LENGTH_BYTE_MASK;
		} else {
			byte4 = (byte)((sourceLength & 0xFE0000) >> 17);
		}
		buf.put(byte4);
		buf.put(fileId.array());
		return new ByteArray(buf.array());
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("FileTodoIndex[");
		buffer.append("backupFile = ").append(this.backupFile);
		buffer.append(", newFile = ").append(this.newFile);
		buffer.append(", deleted = ").append(this.deleted);
		buffer.append(", removed = ").append(this.removed);
		buffer.append(", sourceLength = ").append(this.sourceLength);
		buffer.append(", sourceLastMod = ").append(this.sourceLastMod);
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Test driver: inserts sample entries of different lengths and ages into a TreeMap, then
	 * prints each key, its raw bytes, the entry and its date in key order.
	 */
	public static void main(String[] args) {
		try {
			TreeMap<ByteArray, FileTodoIndex> map = new TreeMap<ByteArray, FileTodoIndex>();
			long now = Time.getToday().getTime();
			addTest(map, true, 32768, now);
			addTest(map, false, 65536, now);
			addTest(map, true, 1048576, now - 86400000L);
			addTest(map, false, 268435456, now - 68 * 86400000L);
			addTest(map, true, 3221225472L, now - 368 * 86400000L);
			addTest(map, true, 1073741824, now - 369 * 86400000L);
			addTest(map, false, 134217728, now - 68 * 86400000L);
			addTest(map, false, 71680, now - 127 * 86400000L);
			addTest(map, true, 71680, now - 127 * 86400000L);
			addTest(map, false, 1024, now);
			addTest(map, false, 12, now);
			addTest(map, false, 1099511627776L, now);
			addTest(map, false, 1125899906842624L, now);
			addTest(map, false, 1152921504606846976L, now);
			addTest(map, false, 2, now - 700 * 86400000L);
			addTest(map, false, 1048576, now);
			addTest(map, false, 2097152, now);
			addTest(map, false, 3145728, now);
			addTest(map, false, 10485760, now);
			addTest(map, false, 15728640, now);
			addTest(map, false, 16777216, now);
			for (Object element : map.keySet()) {
				ByteArray key = (ByteArray)element;
				FileTodoIndex index = map.get(key);
				System.out.println(key + "(" + Arrays.toString(key.array()) + ")" + "=" + index
						+ "\t\t\t" + new Date(index.getSourceLastMod()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints the value together with its natural logarithm, cast to a byte.
	 */
	private static void bit(long l) {
		System.out.println(l + ":" + (byte)Math.log(l));
	}

	/**
	 * Names the file after the current map size, so each call gets its own path and file id. The
	 * dir flag is passed as the BackupFile type byte, the entry is marked new, and it is stored
	 * under its compare key.
	 */
	private static void addTest(Map<ByteArray, FileTodoIndex> map, boolean dir, long len, long mod)
			throws IOException {
		bit(len);
		File file = new File("files_" + map.size());
		FileId fileId = FileId.getFileId(file);
		FileTodoIndex index = new FileTodoIndex(new BackupFile(fileId, FileId.ROOT_ID,
				dir ? (byte)1 : (byte)0, file.getPath()), true, false,
				false, len, mod);
		map.put(index.getCompareKey(), index);
	}
}
