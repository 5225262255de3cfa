/*
 * Stores the file manifest in two mostly append-only files and keeps an in-memory index of the
 * live entries. open() builds the index by walking every entry, and it falls back to repair() when
 * an entry cannot be parsed; the public methods check that the files are open before they do
 * anything. A save appends a fresh history record and then writes the entry that points at it, so
 * older records remain until compact() copies only the live ones into new files and swaps those
 * in. A history that cannot be read gets its entry marked removed and raises
 * FileManifestEntryRemovedException. The methods lock on the manifest, and the entry iterator
 * locks once per look-ahead step.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.DataFile;
import com.renrilin.io.IOIterator;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.SecurePath;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The file manifest of an archive: one entry per backed up file (cpfmf) and the file histories
 * (cphdf) the entries point at.
 * <p>
 * cpfmf holds entries one after another; the entry number is the entry's place in the file.
 * Entry layout: removed = byte (0 or 1), history pointer = long (position in cphdf, -1 when none),
 * length = int, then the secure file version (backup file and last version) of that length. A
 * changed entry of the same length is rewritten in place; otherwise the old entry is marked removed
 * and the new one appended. compact() rewrites both files without removed entries and unused
 * histories.
 * <p>
 * cphdf holds records of length = int followed by the compressed file history bytes.
 * <p>
 * The positions of the live entries and the parent/children relation are kept in memory while the
 * manifest is open.
 */
public class FileManifest {

	private static final Logger log = Logger.getLogger(FileManifest.class.getName());

	/**
	 * Each entry starts with a removed flag (1 byte), a history pointer (8 bytes) and a length (4
	 * bytes), so 13 bytes come before every secure file version.
	 */
	private static final int ENTRY_HEADER_SIZE = 1 + 8 + 4;
	private static final int HISTORY_HEADER_SIZE = 4;
	/**
	 * Largest secure file version or history accepted when reading; anything larger is corrupt.
	 */
	private static final int MAX_RECORD_LENGTH = 64 * 1024 * 1024;
	/**
	 * Deepest folder nesting accepted when building secure compare paths.
	 */
	private static final int MAX_DEPTH = 1024;
	private static final String CSV_EXT = ".csv";
	private static final String COMPACT_EXT = ".compact";

	/**
	 * The paths are kept so compact() can build the .compact and .old names beside the files and
	 * reopen them afterwards.
	 */
	private final String fmfPath;
	private final String hdfPath;
	/**
	 * These handles are not final, because compact() replaces both of them after it renames the
	 * files on disk.
	 */
	private DataFile fmf;
	private DataFile hdf;

	/** live entries: file id to entry position */
	private final Map<FileId, Long> positions = new LinkedHashMap<FileId, Long>();
	/** live entries: parent file id to child file ids */
	private final Map<FileId, Set<FileId>> children = new HashMap<FileId, Set<FileId>>();
	/**
	 * Counts every entry in cpfmf, including removed and superseded ones, whereas positions.size()
	 * counts only live files.
	 */
	private int numEntries;
	/**
	 * load(), repair() and clear() set this flag; open() loads only while it is false, and close()
	 * resets it so the next open reads the files again.
	 */
	private boolean loaded;

	/**
	 * Only creates the data file handles; nothing is read until open() is called.
	 */
	public FileManifest(String fmfPath, String hdfPath) {
		this.fmfPath = fmfPath;
		this.hdfPath = hdfPath;
		this.fmf = new DataFile(fmfPath);
		this.hdf = new DataFile(hdfPath);
	}

	// ---------------------------------------------------------------------------------------------
	// Open / close
	// ---------------------------------------------------------------------------------------------

	public synchronized void open() throws IOException {
		// Both files are opened on every call, but the index is rebuilt only when it is not loaded
		// yet, so a second open keeps the current index.
		fmf.open();
		hdf.open();
		if (!loaded) {
			try {
				load();
			}
			catch (CorruptFileManifestException e) {
				log.warning("Corrupt FMF while loading, repairing! " + e + ", " + this);
				// A corrupt entry leads to a repair instead of a failed open; repair(null) runs
				// without cancellation checks and truncates the file at the first unreadable
				// entry.
				repair(null);
			}
		}
	}

	/**
	 * Drops the index as well, so positions never point into a file that is closed or about to be
	 * replaced.
	 */
	public synchronized void close() {
		fmf.close();
		hdf.close();
		positions.clear();
		children.clear();
		numEntries = 0;
		loaded = false;
	}

	public boolean isLocked() {
		return fmf.isLocked();
	}

	public void checkOpen() throws IOException {
		fmf.checkOpen();
		hdf.checkOpen();
	}

	/**
	 * Marks the manifest as loaded, because an empty manifest needs no walk, so a later open()
	 * does not read the cleared files again.
	 */
	public synchronized void clear() throws IOException {
		fmf.clear();
		hdf.clear();
		positions.clear();
		children.clear();
		numEntries = 0;
		loaded = true;
	}

	/**
	 * Entries and histories are written through as they change; this forces them to disk. A
	 * failure is logged.
	 */
	public synchronized void commit() {
		// Failures are only logged, so callers get no sign that the data was not forced to disk.
		try {
			checkOpen();
			// Force mode is on only around the two empty writes, and the finally block turns it
			// off again on every path so ordinary writes stay unforced.
			fmf.setAlwaysForce(true);
			hdf.setAlwaysForce(true);
			try {
				// an empty forced write flushes the channel
				fmf.write(ByteBuffer.allocate(0), fmf.getDataSize());
				hdf.write(ByteBuffer.allocate(0), hdf.getDataSize());
			}
			finally {
				fmf.setAlwaysForce(false);
				hdf.setAlwaysForce(false);
			}
		}
		catch (IOException e) {
			log.warning("Exception committing FMF! " + e + ", " + this);
		}
	}

	/**
	 * Walks cpfmf from position 0, taking the end of each entry as the start of the next. Every
	 * entry counts toward numEntries, but only entries without the removed flag enter the index. A
	 * CorruptFileManifestException stops the walk with a partial index, and open() answers it with
	 * repair().
	 */
	private void load() throws IOException {
		positions.clear();
		children.clear();
		numEntries = 0;
		long pos = 0;
		long end = fmf.getDataSize();
		while (pos < end) {
			RawEntry raw = readRawEntry(pos);
			if (!raw.removed) {
				addToIndex(raw.svf, pos);
			}
			numEntries++;
			pos = raw.nextPosition;
		}
		loaded = true;
	}

	/**
	 * Records the position of the entry and adds it to its parent's set. A later put for the same
	 * id replaces the position but leaves the old parent link, so callers remove that link first.
	 */
	private void addToIndex(SecureFileVersion svf, long pos) {
		FileId fileId = svf.getFileId();
		positions.put(fileId, Long.valueOf(pos));
		FileId parent = svf.getBackupFile().getParentFileId();
		// Children sets are created on demand and keep insertion order, which getChildrenFileIds
		// passes on to its callers.
		Set<FileId> set = children.get(parent);
		if (set == null) {
			set = new LinkedHashSet<FileId>();
			children.put(parent, set);
		}
		set.add(fileId);
	}

	/**
	 * Callers pass the parent id from the old entry, not the new one, because the file may have
	 * moved. An emptied set is dropped, so children never holds empty sets.
	 */
	private void removeFromIndex(FileId fileId, FileId parentFileId) {
		positions.remove(fileId);
		Set<FileId> set = children.get(parentFileId);
		if (set != null) {
			set.remove(fileId);
			if (set.isEmpty()) {
				children.remove(parentFileId);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Raw entry access
	// ---------------------------------------------------------------------------------------------

	private static final class RawEntry {
		/**
		 * Parsed form of one cpfmf entry; nextPosition is the byte where the following entry
		 * starts.
		 */
		boolean removed;
		long historyPointer;
		SecureFileVersion svf;
		int length;
		long nextPosition;
	}

	/**
	 * Every structural problem becomes a CorruptFileManifestException, which load() and repair()
	 * use to find where the readable part of the file ends.
	 */
	private RawEntry readRawEntry(long pos) throws IOException {
		ByteBuffer head = ByteBuffer.allocate(ENTRY_HEADER_SIZE);
		int read = fmf.get(head, pos);
		// A short read means the file ends inside a header, for example 10 bytes left when 13 are
		// needed.
		if (read < ENTRY_HEADER_SIZE) {
			throw new CorruptFileManifestException("Incomplete FMF entry header at position " + pos + ", " + this);
		}
		head.flip();
		RawEntry raw = new RawEntry();
		byte removed = head.get();
		// Only 0 and 1 are ever written, so any other value shows that this position is not the
		// start of an entry.
		if (removed != 0 && removed != 1) {
			throw new CorruptFileManifestException("Invalid FMF removed flag " + removed + " at position " + pos);
		}
		raw.removed = removed == 1;
		raw.historyPointer = head.getLong();
		raw.length = head.getInt();
		// For example, an entry at position 100 with length 50 ends at 163 (100 + 13 + 50), and
		// that end must not pass the data size.
		if (raw.length <= 0 || raw.length > MAX_RECORD_LENGTH || pos + ENTRY_HEADER_SIZE + raw.length > fmf.getDataSize()) {
			throw new CorruptFileManifestException("Invalid FMF entry length " + raw.length + " at position " + pos);
		}
		byte[] bytes = fmf.getBytes(raw.length, pos + ENTRY_HEADER_SIZE);
		// Failures while parsing the version bytes appear as runtime exceptions; wrapping them
		// sends them down the repair path like other corruption.
		try {
			raw.svf = new SecureFileVersion(bytes);
		}
		catch (RuntimeException e) {
			throw new CorruptFileManifestException("Unreadable FMF entry at position " + pos + ", " + e, e);
		}
		raw.nextPosition = pos + ENTRY_HEADER_SIZE + raw.length;
		return raw;
	}

	/**
	 * Always writes at the current end of the file and returns that position. numEntries grows
	 * even for a removed entry, because saveRemovedEntry appends one.
	 */
	private long appendEntry(SecureFileVersion svf, long historyPointer, boolean removed) throws IOException {
		byte[] bytes = svf.toBytes();
		ByteBuffer buf = ByteBuffer.allocate(ENTRY_HEADER_SIZE + bytes.length);
		buf.put((byte) (removed ? 1 : 0));
		buf.putLong(historyPointer);
		buf.putInt(bytes.length);
		buf.put(bytes);
		buf.flip();
		long pos = fmf.getDataSize();
		fmf.write(buf, pos);
		numEntries++;
		return pos;
	}

	/**
	 * Overwrites only the first byte, the removed flag, so the entry keeps its length and a walk
	 * still steps over it correctly.
	 */
	private void markRemoved(long pos) throws IOException {
		fmf.write(pos, (byte) 1);
	}

	/**
	 * Writes the entry for the file: in place when the live entry has the same length, otherwise
	 * appended (and the old entry marked removed).
	 */
	private void writeEntry(SecureFileVersion svf, long historyPointer) throws IOException {
		FileId fileId = svf.getFileId();
		Long existing = positions.get(fileId);
		byte[] bytes = svf.toBytes();
		// The existing live entry is read back to learn its length and its old parent.
		if (existing != null) {
			RawEntry raw = readRawEntry(existing.longValue());
			// When the byte lengths are equal the new entry fits exactly. It overwrites the whole
			// old entry, header included, with the flag reset to 0 and the new history pointer.
			if (raw.length == bytes.length) {
				ByteBuffer buf = ByteBuffer.allocate(ENTRY_HEADER_SIZE + bytes.length);
				buf.put((byte) 0);
				buf.putLong(historyPointer);
				buf.putInt(bytes.length);
				buf.put(bytes);
				buf.flip();
				fmf.write(buf, existing.longValue());
				// The entry is reindexed at the same position, which moves the id to the new
				// parent's set if the parent changed.
				removeFromIndex(fileId, raw.svf.getBackupFile().getParentFileId());
				addToIndex(svf, existing.longValue());
				return;
			}
			// When the lengths differ, the old entry is flagged and left where it is, and the new
			// one goes to the end of the file; compact() later drops the old bytes.
			markRemoved(existing.longValue());
			removeFromIndex(fileId, raw.svf.getBackupFile().getParentFileId());
		}
		long pos = appendEntry(svf, historyPointer, false);
		addToIndex(svf, pos);
	}

	/**
	 * Histories are never updated in place. Each save appends a complete record and returns its
	 * position, which becomes the entry's history pointer, and the previous record stays until
	 * compact().
	 */
	private long writeHistory(FileHistory fileHistory) throws IOException {
		ByteBuffer data = fileHistory.toBytes();
		int len = data.remaining();
		ByteBuffer buf = ByteBuffer.allocate(HISTORY_HEADER_SIZE + len);
		buf.putInt(len);
		buf.put(data);
		buf.flip();
		long pos = hdf.getDataSize();
		hdf.write(buf, pos);
		return pos;
	}

	private FileHistory readHistory(long pointer) throws IOException {
		// The bounds checks stop a bad pointer from reading past the end. Every failure is an
		// IOException, which callers answer by removing the entry or, in dumps, by writing a note.
		if (pointer < 0 || pointer + HISTORY_HEADER_SIZE > hdf.getDataSize()) {
			throw new IOException("Invalid file history pointer " + pointer + ", " + this);
		}
		int len = hdf.getInt(pointer);
		if (len <= 0 || len > MAX_RECORD_LENGTH || pointer + HISTORY_HEADER_SIZE + len > hdf.getDataSize()) {
			throw new IOException("Invalid file history length " + len + " at " + pointer + ", " + this);
		}
		byte[] bytes = hdf.getBytes(len, pointer + HISTORY_HEADER_SIZE);
		try {
			return new FileHistory(bytes);
		}
		catch (IOException e) {
			throw e;
		}
		catch (Exception e) {
			throw new IOException("Unreadable file history at " + pointer + ", " + e, e);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Queries
	// ---------------------------------------------------------------------------------------------

	public synchronized boolean contains(FileId fileId) throws IOException {
		// Answered from the index alone, without reading the file.
		checkOpen();
		return positions.containsKey(fileId);
	}

	/**
	 * @return the live entry of the file, or null
	 */
	public synchronized FileManifestEntry getEntry(FileId fileId) throws IOException {
		checkOpen();
		Long pos = positions.get(fileId);
		if (pos == null) {
			return null;
		}
		// An entry number is the entry's place in the file and would need a walk from the start to
		// find, so a lookup by id reports -1.
		int entryNumber = -1;
		RawEntry raw = readRawEntry(pos.longValue());
		return new FileManifestEntry(raw.svf, raw.historyPointer, raw.removed, entryNumber);
	}

	/**
	 * Reads the entry from disk on every call, because the index caches only positions.
	 */
	public synchronized SecureFileVersion getSecureBackupFileVersion(FileId fileId) throws IOException {
		checkOpen();
		Long pos = positions.get(fileId);
		if (pos == null) {
			return null;
		}
		return readRawEntry(pos.longValue()).svf;
	}

	/**
	 * @return the history of the file; an empty history when the manifest has no such file
	 * @throws FileManifestEntryRemovedException when the history could not be read, in which case
	 *         the entry has been removed
	 */
	public synchronized FileHistory getFileHistory(FileId fileId) throws IOException {
		checkOpen();
		Long pos = positions.get(fileId);
		// An unknown file gets an empty history rather than null, so callers can add versions to
		// it directly.
		if (pos == null) {
			return new FileHistory(fileId);
		}
		RawEntry raw = readRawEntry(pos.longValue());
		return getFileHistory(raw, pos.longValue());
	}

	/**
	 * @throws FileManifestEntryRemovedException when the history could not be read, in which case
	 *         the entry pointing at it has been removed
	 */
	public synchronized FileHistory getFileHistory(long fileHistoryPointer) throws IOException {
		// Unlike the lookup by file id, this takes a raw cphdf position, so on failure it must
		// search the index for the entries that hold it.
		checkOpen();
		try {
			return readHistory(fileHistoryPointer);
		}
		catch (IOException e) {
			// find and remove the entry that points at the bad history
			for (Map.Entry<FileId, Long> e2 : new ArrayList<Map.Entry<FileId, Long>>(positions.entrySet())) {
				RawEntry raw = readRawEntry(e2.getValue().longValue());
				if (raw.historyPointer == fileHistoryPointer) {
					removeEntryAt(raw, e2.getValue().longValue());
				}
			}
			// Thrown even when no live entry held the pointer.
			throw new FileManifestEntryRemovedException("Bad file history at " + fileHistoryPointer
					+ ", entry removed. " + e);
		}
	}

	/**
	 * A negative pointer means the entry has no history record, so an empty history is returned
	 * without reading cphdf.
	 */
	private FileHistory getFileHistory(RawEntry raw, long pos) throws IOException {
		if (raw.historyPointer < 0) {
			return new FileHistory(raw.svf.getFileId());
		}
		try {
			return readHistory(raw.historyPointer);
		}
		catch (IOException e) {
			removeEntryAt(raw, pos);
			throw new FileManifestEntryRemovedException("Bad file history for " + raw.svf.getFileId()
					+ ", entry removed. " + e);
		}
	}

	/**
	 * Flags the entry on disk and drops it from the index, but leaves the history record itself in
	 * cphdf.
	 */
	private void removeEntryAt(RawEntry raw, long pos) throws IOException {
		log.warning("Removing FMF entry with unreadable history - " + raw.svf + ", " + this);
		markRemoved(pos);
		removeFromIndex(raw.svf.getFileId(), raw.svf.getBackupFile().getParentFileId());
	}

	/**
	 * @return the versions of the file, or null when the manifest has no such file
	 */
	public synchronized VersionHistory getVersionHistory(FileId fileId) throws IOException {
		// Presence is checked first, so an unknown file gives null rather than the empty history
		// that getFileHistory returns; a bad history still throws
		// FileManifestEntryRemovedException.
		checkOpen();
		if (!positions.containsKey(fileId)) {
			return null;
		}
		FileHistory fh = getFileHistory(fileId);
		VersionHistory vh = new VersionHistory(fileId);
		// Versions are copied in the order that getAllVersionDatas returns them.
		for (VersionData vd : fh.getAllVersionDatas()) {
			vh.addVersion(vd);
		}
		return vh;
	}

	/**
	 * @return the file ids of the live children of the folder (a new list)
	 */
	public synchronized List<FileId> getChildrenFileIds(FileId parentFileId) throws IOException {
		checkOpen();
		Set<FileId> set = children.get(parentFileId);
		return set != null ? new ArrayList<FileId>(set) : new ArrayList<FileId>(0);
	}

	/**
	 * @return the entries (last versions) of the live children of the folder
	 */
	public synchronized Collection<SecureFileVersion> getChildren(FileId parentFileId) throws IOException {
		// Reads each child's entry from disk, one read per child; an id without a live entry is
		// skipped.
		List<SecureFileVersion> list = new ArrayList<SecureFileVersion>();
		for (FileId fileId : getChildrenFileIds(parentFileId)) {
			SecureFileVersion svf = getSecureBackupFileVersion(fileId);
			if (svf != null) {
				list.add(svf);
			}
		}
		return list;
	}

	/**
	 * Decrypts the path of every live entry and returns those matching the expression.
	 */
	public synchronized Collection<SecureFileVersion> getFileVersionsBySourcePath(String searchRegex,
			boolean caseInsensitive, Blowfish128 cipher) throws IOException, CryptoException {
		// find() matches anywhere in the path, so "abc" matches "/x/abc/y". Every live entry is
		// read and decrypted, so the cost grows with the number of files, and entries whose path
		// is null are skipped.
		checkOpen();
		Pattern pattern = Pattern.compile(searchRegex, caseInsensitive ? Pattern.CASE_INSENSITIVE : 0);
		List<SecureFileVersion> found = new ArrayList<SecureFileVersion>();
		for (Long pos : new ArrayList<Long>(positions.values())) {
			SecureFileVersion svf = readRawEntry(pos.longValue()).svf;
			String path = svf.getBackupFile().toBackupFile(cipher).getSourcePath();
			if (path != null && pattern.matcher(path).find()) {
				found.add(svf);
			}
		}
		return found;
	}

	/**
	 * Builds the secure compare path of the file (see SecurePath) from the file ids of its parents.
	 *
	 * @param cache secure compare paths of folders already built, by folder file id; may be null
	 * @param debuggingFileIds receives the ids walked for the last path, for error reports; may be
	 *        null
	 * @throws MissingParentException when a parent has no entry
	 * @throws InvalidFileIdException when the parents loop or nest too deep
	 */
	public synchronized String getSecureComparePath(SecureBackupFile backupFile, Map<FileId, String> cache,
			List<FileId> debuggingFileIds) throws IOException {
		checkOpen();
		if (debuggingFileIds != null) {
			debuggingFileIds.clear();
		}
		// Collects the file and each parent walked, starting from the file and moving upward.
		List<FileId> idsFromFile = new ArrayList<FileId>();
		idsFromFile.add(backupFile.getFileId());
		String parentPath = null;
		FileId childId = backupFile.getFileId();
		FileId parentId = backupFile.getParentFileId();
		Set<FileId> seen = new LinkedHashSet<FileId>();
		seen.add(childId);
		// Walks up through the parents' entries until it reaches the root or a parent whose path
		// is already cached; with a cached parent, only the ids below that parent are collected.
		while (!FileId.ROOT_ID.equals(parentId)) {
			if (cache != null) {
				parentPath = cache.get(parentId);
				if (parentPath != null) {
					break;
				}
			}
			// seen holds the file and every parent visited. A repeated id means a loop, and the
			// size check fails once the file plus its parents exceed MAX_DEPTH ids, which happens
			// at the 1024th parent.
			if (!seen.add(parentId) || seen.size() > MAX_DEPTH) {
				if (debuggingFileIds != null) debuggingFileIds.addAll(seen);
				throw new InvalidFileIdException("Parent loop or too deep below " + backupFile.getFileId()
						+ " at parent " + parentId);
			}
			// A parent with no live entry stops the walk; childId then names the file whose parent
			// is missing.
			Long pos = positions.get(parentId);
			if (pos == null) {
				if (debuggingFileIds != null) debuggingFileIds.addAll(seen);
				throw new MissingParentException(parentId, childId);
			}
			idsFromFile.add(parentId);
			// The parent's own parent id comes from its entry on disk, which costs one read per
			// level.
			SecureBackupFile parent = readRawEntry(pos.longValue()).svf.getBackupFile();
			childId = parentId;
			parentId = parent.getParentFileId();
		}
		if (debuggingFileIds != null) {
			debuggingFileIds.addAll(seen);
		}
		// idsFromFile runs from the file up; the path runs from the root down
		List<FileId> idsFromRoot = new ArrayList<FileId>(idsFromFile.size());
		for (int i = idsFromFile.size() - 1; i >= 0; i--) {
			idsFromRoot.add(idsFromFile.get(i));
		}
		StringBuilder sb = new StringBuilder();
		if (parentPath != null) {
			sb.append(parentPath);
		}
		// each folder gets a trailing separator, so a cached parent path joins directly
		sb.append(SecurePath.getSecureComparePath(idsFromRoot, backupFile.isDirectory()));
		String path = sb.toString();
		if (cache != null) {
			// cache the folders walked, whose paths are prefixes of this one
			String prefix = parentPath != null ? parentPath : "";
			// Each walked folder's path is the path of the folder above it plus one segment. For
			// example, with ids A, B and file F from the root and nothing cached, A is cached with
			// its own segment and B with A's segment followed by B's. The last id is the file
			// itself, which is cached below only when it is a folder.
			for (int i = 0; i < idsFromRoot.size() - 1; i++) {
				prefix = prefix + SecurePath.getSecureComparePath(idsFromRoot.subList(i, i + 1), true);
				cache.put(idsFromRoot.get(i), prefix);
			}
			if (backupFile.isDirectory()) {
				cache.put(backupFile.getFileId(), path);
			}
		}
		return path;
	}

	/**
	 * Includes removed and superseded entries; use getNumSavedFiles for live files only.
	 */
	public synchronized int getNumEntries() {
		return numEntries;
	}

	/**
	 * Live files only, taken from the size of the index.
	 */
	public synchronized int getNumSavedFiles() {
		return positions.size();
	}

	/**
	 * Counts the entries again by walking the file.
	 */
	public synchronized int calcNumEntries() throws IOException {
		// Also replaces numEntries with the counted value. An unreadable entry throws
		// CorruptFileManifestException and leaves the stored count unchanged.
		checkOpen();
		int count = 0;
		long pos = 0;
		long end = fmf.getDataSize();
		while (pos < end) {
			pos = readRawEntry(pos).nextPosition;
			count++;
		}
		numEntries = count;
		return count;
	}

	/**
	 * Size of cpfmf only; cphdf is not included.
	 */
	public long getDataSize() {
		return fmf.getDataSize();
	}

	// ---------------------------------------------------------------------------------------------
	// Changes
	// ---------------------------------------------------------------------------------------------

	/**
	 * Saves a new version of the file: the version data is appended to its history (a deletion when
	 * versionData is null) and the entry is updated.
	 *
	 * @return true when the manifest did not hold the file before
	 */
	public synchronized boolean saveSecureBackupFileVersionData(SecureFileVersion svf, VersionData versionData)
			throws IOException {
		checkOpen();
		FileId fileId = svf.getFileId();
		// Decided before the history is read, because a bad history removes the entry and the file
		// then counts as new.
		boolean newFile = !positions.containsKey(fileId);
		FileHistory fh;
		try {
			fh = getFileHistory(fileId);
		}
		catch (FileManifestEntryRemovedException e) {
			log.warning("Starting a new history for " + fileId + ", " + e);
			fh = new FileHistory(fileId);
			newFile = true;
		}
		long timestamp = svf.getVersion().getTimestamp();
		// When fh.contains reports the timestamp, no version is added, but the history and the
		// entry are still rewritten, so a repeated save still appends records.
		if (!fh.contains(timestamp)) {
			if (versionData != null) {
				fh.addVersionData(versionData);
			}
			else {
				// A deletion reuses the handler id of the last version, or -1 when the history is
				// empty.
				VersionData last = fh.getLastVersionData();
				short handlerId = last != null ? last.getHandlerId() : (short) -1;
				fh.addDeletedVersionData(svf.getVersion(), handlerId);
			}
		}
		// The history is written first so the entry can point at its position; if writing the
		// entry then fails, the new record is simply left unreferenced.
		long pointer = writeHistory(fh);
		writeEntry(svf, pointer);
		return newFile;
	}

	public synchronized void saveSecureBackupFileVersionAndFileHistory(SecureFileVersion svf, FileHistory fileHistory)
			throws IOException {
		// Replaces the file's history with the given one as a whole, without merging it with the
		// stored history.
		checkOpen();
		long pointer = writeHistory(fileHistory);
		writeEntry(svf, pointer);
	}

	/**
	 * Records the file as removed (e.g. while a manifest is replaced); any live entry is removed.
	 */
	public synchronized void saveRemovedEntry(SecureBackupFile backupFile) throws IOException {
		// The removal record is appended with no history (-1) and the removed flag set, so it
		// counts in numEntries but never enters the index.
		checkOpen();
		removeSecureBackupFile(backupFile.getFileId());
		long now = System.currentTimeMillis();
		Version version = new Version(now, 0L, 0L, Version.DELETED, backupFile.getFileType());
		appendEntry(new SecureFileVersion(backupFile, version), -1L, true);
	}

	/**
	 * @return true when a live entry was removed
	 */
	public synchronized boolean removeSecureBackupFile(FileId fileId) throws IOException {
		// The entry is read first to learn its parent, so the children index is updated as well;
		// the history record stays in cphdf.
		checkOpen();
		Long pos = positions.get(fileId);
		if (pos == null) {
			return false;
		}
		RawEntry raw = readRawEntry(pos.longValue());
		markRemoved(pos.longValue());
		removeFromIndex(fileId, raw.svf.getBackupFile().getParentFileId());
		return true;
	}

	/**
	 * Updates the metadata block and modification time of the file's last version, when only its
	 * metadata changed.
	 */
	public synchronized void updateMetadata(FileId fileId, long metadataBlockNumber, long sourceLastModified)
			throws IOException {
		checkOpen();
		Long pos = positions.get(fileId);
		if (pos == null) {
			log.fine("updateMetadata(): no entry for fileId=" + fileId);
			return;
		}
		RawEntry raw = readRawEntry(pos.longValue());
		// Reading the history may remove the entry and throw, in which case nothing is written.
		FileHistory fh = getFileHistory(raw, pos.longValue());
		VersionData last = fh.getLastVersionData();
		// With an empty history, only the entry's version is updated.
		if (last != null) {
			last.setMetadataBlockNumber(metadataBlockNumber);
			last.setSourceLastModified(sourceLastModified);
		}
		// The version read from disk is changed and written back through writeEntry, which
		// rewrites it in place when its length is unchanged.
		Version version = raw.svf.getVersion();
		version.setSourceLastModified(sourceLastModified);
		long pointer = writeHistory(fh);
		writeEntry(new SecureFileVersion(raw.svf.getBackupFile(), version), pointer);
	}

	// ---------------------------------------------------------------------------------------------
	// Iterators
	// ---------------------------------------------------------------------------------------------

	/**
	 * Iterates the file ids of the live entries, as they were when the iterator was made.
	 */
	public synchronized IOIterator<FileId> fileIdIterator() throws IOException {
		// Takes a snapshot of the ids, so later changes do not disturb the iteration; an id
		// removed in the meantime is still returned.
		checkOpen();
		final List<FileId> ids = new ArrayList<FileId>(positions.keySet());
		return new IOIterator<FileId>() {
			private int index;

			public boolean hasNext() {
				return index < ids.size();
			}

			public FileId next() {
				if (index >= ids.size()) {
					throw new NoSuchElementException();
				}
				return ids.get(index++);
			}

			public void remove() throws IOException {
				// Removes the file most recently returned by next(), using its id from the
				// snapshot.
				removeSecureBackupFile(ids.get(index - 1));
			}
		};
	}

	public IOIterator<FileManifestEntry> fileManifestEntryIterator() throws IOException {
		return fileManifestEntryIterator(false);
	}

	/**
	 * Walks the entries in file order.
	 *
	 * @param includeRemoved whether removed entries are returned too (they keep the entry
	 *        numbering stable)
	 * @throws CorruptFileManifestException from hasNext or next when an entry cannot be read
	 */
	public IOIterator<FileManifestEntry> fileManifestEntryIterator(final boolean includeRemoved) throws IOException {
		checkOpen();
		return new IOIterator<FileManifestEntry>() {
			// pos is the next cpfmf position to read. entryNumber counts every entry passed, so
			// the numbers match places in the file even when removed entries are skipped.
			private long pos;
			private int entryNumber = -1;
			private FileManifestEntry next;
			private FileManifestEntry current;

			public boolean hasNext() throws IOException {
				// Reads ahead at most one entry and keeps it in next, so repeated calls to hasNext
				// do not advance the iterator.
				if (next == null) {
					// Locks the manifest for one look-ahead step only, so other changes can run
					// between calls.
					synchronized (FileManifest.this) {
						while (pos < fmf.getDataSize()) {
							RawEntry raw = readRawEntry(pos);
							long entryPos = pos;
							pos = raw.nextPosition;
							entryNumber++;
							// an entry overwritten since the iterator passed it is not live here
							boolean removed = raw.removed;
							if (!removed) {
								Long livePos = positions.get(raw.svf.getFileId());
								// An entry without the flag on disk still counts as removed when
								// the index has no position for its file, or a different one.
								removed = livePos == null || livePos.longValue() != entryPos;
							}
							if (!removed || includeRemoved) {
								next = new FileManifestEntry(raw.svf, raw.historyPointer, removed, entryNumber);
								break;
							}
						}
					}
				}
				return next != null;
			}

			public FileManifestEntry next() throws IOException {
				if (!hasNext()) {
					throw new NoSuchElementException("No more FMF entries");
				}
				current = next;
				next = null;
				return current;
			}

			public void remove() throws IOException {
				if (current == null) {
					throw new IllegalStateException();
				}
				// Removes by file id, so it removes the file's current live entry, which may be a
				// later one than the entry returned.
				removeSecureBackupFile(current.getFileId());
			}
		};
	}

	// ---------------------------------------------------------------------------------------------
	// Repair / compact / dump
	// ---------------------------------------------------------------------------------------------

	/**
	 * Walks the whole manifest and keeps only the entries that can be read and whose history can be
	 * read. A damaged tail is cut off. The entries kept are rewritten by compact().
	 */
	public synchronized void repair(Control control) throws IOException {
		// Only cpfmf has to be open to start; cphdf is read only for entries that have a history.
		fmf.checkOpen();
		Stopwatch st = new Stopwatch();
		log.info("FMF REPAIR: START " + this);
		positions.clear();
		children.clear();
		numEntries = 0;
		long pos = 0;
		long end = fmf.getDataSize();
		int numBad = 0;
		while (pos < end) {
			if (control != null) {
				control.check();
			}
			RawEntry raw;
			try {
				raw = readRawEntry(pos);
			}
			catch (CorruptFileManifestException e) {
				log.warning("FMF REPAIR: cutting off unreadable entries from position " + pos + ", " + e);
				// Everything from the first unreadable entry onward is cut away, because later
				// entry starts cannot be found without a valid length.
				fmf.truncate(pos);
				break;
			}
			if (!raw.removed) {
				boolean ok = true;
				// Entries without a history (pointer below 0) are kept as they are.
				if (raw.historyPointer >= 0) {
					try {
						FileHistory fh = readHistory(raw.historyPointer);
						// A history that parses but holds no version also counts as bad.
						ok = fh.getLastVersionData() != null;
					}
					catch (IOException e) {
						ok = false;
					}
				}
				if (ok) {
					addToIndex(raw.svf, pos);
				}
				else {
					numBad++;
					// Bad entries are flagged on disk but stay in the file and in numEntries.
					markRemoved(pos);
				}
			}
			numEntries++;
			pos = raw.nextPosition;
		}
		loaded = true;
		log.info("FMF REPAIR: DONE time(ms)=" + st.stop() + ", numBad=" + numBad + ", " + this);
	}

	/**
	 * Rewrites both files with only the live entries and their histories, when the rule says so.
	 */
	public synchronized void compact(CompactFileManifestNowRule rule, ProgressControl control) throws IOException {
		checkOpen();
		if (!rule.shouldCompact(this)) {
			return;
		}
		Stopwatch st = new Stopwatch();
		// Combined size of both files before compacting, kept for the log line.
		long originalSize = fmf.getDataSize() + hdf.getDataSize();
		File newFmfFile = new File(fmfPath + COMPACT_EXT);
		File newHdfFile = new File(hdfPath + COMPACT_EXT);
		// Leftover .compact files from an earlier run are deleted so that the copies start empty.
		newFmfFile.delete();
		newHdfFile.delete();
		DataFile newFmf = new DataFile(newFmfFile.getPath());
		DataFile newHdf = new DataFile(newHdfFile.getPath());
		Map<FileId, Long> newPositions = new LinkedHashMap<FileId, Long>();
		try {
			newFmf.open();
			newHdf.open();
			long pos = 0;
			long end = fmf.getDataSize();
			while (pos < end) {
				if (control != null) {
					control.increment();
					control.check();
				}
				RawEntry raw = readRawEntry(pos);
				long entryPos = pos;
				pos = raw.nextPosition;
				Long livePos = positions.get(raw.svf.getFileId());
				// Only the live entry of each file is copied; flagged entries and stale unflagged
				// ones are skipped.
				if (raw.removed || livePos == null || livePos.longValue() != entryPos) {
					continue;
				}
				long newPointer = -1;
				if (raw.historyPointer >= 0) {
					// The history record is copied byte for byte and gets a new position in the
					// new cphdf, while records that no entry references are left behind.
					int len = hdf.getInt(raw.historyPointer);
					if (len <= 0 || len > MAX_RECORD_LENGTH) {
						throw new CorruptFileManifestException("Invalid history length " + len + " for " + raw.svf);
					}
					byte[] bytes = hdf.getBytes(len, raw.historyPointer + HISTORY_HEADER_SIZE);
					ByteBuffer hbuf = ByteBuffer.allocate(HISTORY_HEADER_SIZE + len);
					hbuf.putInt(len);
					hbuf.put(bytes);
					hbuf.flip();
					newPointer = newHdf.getDataSize();
					newHdf.write(hbuf, newPointer);
				}
				byte[] bytes = raw.svf.toBytes();
				ByteBuffer ebuf = ByteBuffer.allocate(ENTRY_HEADER_SIZE + bytes.length);
				ebuf.put((byte) 0);
				ebuf.putLong(newPointer);
				ebuf.putInt(bytes.length);
				ebuf.put(bytes);
				ebuf.flip();
				long newPos = newFmf.getDataSize();
				newFmf.write(ebuf, newPos);
				newPositions.put(raw.svf.getFileId(), Long.valueOf(newPos));
			}
		}
		finally {
			// The copies are closed on every path; an exception before the swap leaves the
			// original files open and unchanged.
			newFmf.close();
			newHdf.close();
		}
		// swap the files
		fmf.close();
		hdf.close();
		File fmfFile = new File(fmfPath);
		File hdfFile = new File(hdfPath);
		File oldFmfFile = new File(fmfPath + ".old");
		File oldHdfFile = new File(hdfPath + ".old");
		oldFmfFile.delete();
		oldHdfFile.delete();
		boolean fmfMoved = fmfFile.renameTo(oldFmfFile);
		boolean hdfMoved = fmfMoved && hdfFile.renameTo(oldHdfFile);
		boolean ok = hdfMoved && newFmfFile.renameTo(fmfFile) && newHdfFile.renameTo(hdfFile);
		if (!ok) {
			// put the originals back and reopen them
			if (fmfMoved) {
				// Deletes a copy that was already moved into place before the original is renamed
				// back.
				fmfFile.delete();
				oldFmfFile.renameTo(fmfFile);
			}
			if (hdfMoved) {
				hdfFile.delete();
				oldHdfFile.renameTo(hdfFile);
			}
			// close and open rebuild the index from the restored files before the failure is
			// reported.
			close();
			open();
			throw new IOException("Failed to replace the FMF with its compacted copy! " + this);
		}
		oldFmfFile.delete();
		oldHdfFile.delete();
		// New handles for the swapped files, because the old ones were closed before the renames.
		fmf = new DataFile(fmfPath);
		hdf = new DataFile(hdfPath);
		fmf.open();
		hdf.open();
		// Positions changed in the rewrite, so load() rebuilds the index from the new cpfmf, and
		// numEntries now equals the number of live files.
		load();
		log.info("FMF COMPACT: DONE time(ms)=" + st.stop() + ", originalSize=" + originalSize + ", newSize="
				+ (fmf.getDataSize() + hdf.getDataSize()) + ", numSavedFiles=" + positions.size() + ", " + this);
	}

	/**
	 * Writes the entries to the FMF path plus "." + timestamp + ".csv"; with details the versions of
	 * each file follow its entry, and with a cipher the paths are decrypted.
	 */
	public synchronized void dumpFMF(long timestamp, boolean details, Blowfish128 cipher) throws IOException {
		checkOpen();
		// One dump per timestamp; an existing dump with the same name is overwritten.
		OutputStream out = new FileOutputStream(fmfPath + "." + timestamp + CSV_EXT);
		try {
			out.write("entryNumber,removed,fileId,parentFileId,fileType,path,version\n".getBytes());
			// Removed and stale entries are included, so the entry numbers match the places in
			// cpfmf.
			IOIterator<FileManifestEntry> iter = fileManifestEntryIterator(true);
			while (iter.hasNext()) {
				FileManifestEntry entry = iter.next();
				SecureFileVersion svf = entry.getSecureFileVersion();
				SecureBackupFile bf = svf.getBackupFile();
				String path = "";
				// Without a cipher the path column stays empty, and a decryption failure writes ?
				// instead.
				if (cipher != null) {
					try {
						path = bf.toBackupFile(cipher).getSourcePath();
					}
					catch (CryptoException e) {
						path = "?";
					}
				}
				StringBuilder line = new StringBuilder();
				line.append(entry.getEntryNumber()).append(',').append(entry.isRemoved()).append(',');
				line.append(bf.getFileId()).append(',').append(bf.getParentFileId()).append(',');
				// the version by its timestamp: one column, as the header names it
				line.append(bf.getFileType()).append(',').append(path).append(',').append(svf.getVersion().getTimestamp());
				line.append('\n');
				out.write(line.toString().getBytes());
				// Histories are printed only for live entries that have one. A bad history becomes
				// a note line instead of stopping the dump, and the entry is not removed.
				if (details && !entry.isRemoved() && entry.getFileHistoryPointer() >= 0) {
					try {
						FileHistory fh = readHistory(entry.getFileHistoryPointer());
						fh.dump(out);
					}
					catch (IOException e) {
						out.write(("  unreadable history: " + e + "\n").getBytes());
					}
				}
			}
			out.flush();
		}
		catch (IOException e) {
			DebugException d = new DebugException("Exception dumping FMF " + this + ", " + e, e);
			log.log(Level.WARNING, d.getMessage(), d);
		}
		finally {
			out.close();
		}
	}

	@Override
	public String toString() {
		return "FileManifest[fmf=" + fmfPath + ", numEntries=" + numEntries + ", numSavedFiles=" + positions.size()
				+ "]";
	}

	// ---------------------------------------------------------------------------------------------
	// Nested types
	// ---------------------------------------------------------------------------------------------

	/**
	 * One entry of the manifest: the file's last version and where its history is.
	 */
	public static final class FileManifestEntry {

		/**
		 * A snapshot taken when the entry was read; it does not follow later changes to the
		 * manifest.
		 */
		private final SecureFileVersion secureFileVersion;
		private final long fileHistoryPointer;
		private final boolean removed;
		private final int entryNumber;

		FileManifestEntry(SecureFileVersion secureFileVersion, long fileHistoryPointer, boolean removed, int entryNumber) {
			this.secureFileVersion = secureFileVersion;
			this.fileHistoryPointer = fileHistoryPointer;
			this.removed = removed;
			this.entryNumber = entryNumber;
		}

		public FileId getFileId() {
			return secureFileVersion.getFileId();
		}

		public SecureFileVersion getSecureFileVersion() {
			return secureFileVersion;
		}

		public long getFileHistoryPointer() {
			return fileHistoryPointer;
		}

		public boolean isRemoved() {
			return removed;
		}

		/**
		 * @return the place of the entry in the manifest; -1 when looked up by file id
		 */
		public int getEntryNumber() {
			return entryNumber;
		}

		@Override
		public String toString() {
			return "FileManifestEntry[entryNumber=" + entryNumber + ", removed=" + removed + ", fileHistoryPointer="
					+ fileHistoryPointer + ", " + secureFileVersion + "]";
		}
	}

	/**
	 * Compacts whenever it is asked.
	 */
	public static class CompactFileManifestNowRule {

		/**
		 * compact() asks this once before copying; a subclass can override it to decide from the
		 * manifest passed in.
		 */
		public boolean shouldCompact(FileManifest fileManifest) {
			return true;
		}

		@Override
		public String toString() {
			return "CompactFileManifestNowRule";
		}
	}

	/**
	 * The manifest file cannot be read at some entry; it needs a repair.
	 */
	public static class CorruptFileManifestException extends IOException {
		private static final long serialVersionUID = 2944290446155104361L;

		/**
		 * As an IOException it passes through the IOException signatures unchecked by type; open()
		 * catches it to start a repair.
		 */
		public CorruptFileManifestException(String message) {
			super(message);
		}

		public CorruptFileManifestException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * The entry asked for was bad and has been removed.
	 */
	public static class FileManifestEntryRemovedException extends IOException {
		private static final long serialVersionUID = -5906335402957209416L;

		/**
		 * Thrown only after the entry has been flagged and dropped from the index, so a retry sees
		 * the file as unknown.
		 */
		public FileManifestEntryRemovedException(String message) {
			super(message);
		}
	}

	/**
	 * A parent folder of a file has no entry.
	 */
	public static class MissingParentException extends IOException {
		private static final long serialVersionUID = 5350845468367364151L;

		private final FileId fileId;
		private final FileId childFileId;

		public MissingParentException(FileId fileId, FileId childFileId) {
			super("Missing parent " + fileId + " of " + childFileId);
			this.fileId = fileId;
			this.childFileId = childFileId;
		}

		/**
		 * @return the missing parent
		 */
		public FileId getFileId() {
			return fileId;
		}

		/**
		 * @return the file whose parent is missing
		 */
		public FileId getChildFileId() {
			return childFileId;
		}
	}

	/**
	 * The file ids of a file's parents do not form a valid chain (a loop, or too deep).
	 */
	public static class InvalidFileIdException extends IOException {
		private static final long serialVersionUID = -2129006470962545497L;

		public InvalidFileIdException(String message) {
			super(message);
		}
	}
}
