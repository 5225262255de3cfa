/*
 * Maps block numbers to fixed-size records in an AllocatedRecordFile by arithmetic alone, so no
 * separate index is kept. Writers go through putBlockRecord, which pads any gap, while readers
 * decode records into BlockRecord objects. State changes patch a single state byte in place, so
 * record positions never move, and an optional handler hears about each removal. Reduction is
 * two-phase: callers mark blocks in use with markAsKeep, then removeReductionBlocks drops the
 * rest. Public methods synchronize on the manifest, and most first check that the file is open.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5;
import com.renrilin.io.AllocatedRecordFile;
import com.renrilin.io.ProgressControl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Block manifest of one block archive folder (cpbmf). Records are dense: record n holds block
 * number initialBlockNumber + n, and a block number that is skipped is stored as a removed record.
 * <p>
 * Header: record count (8, see AllocatedRecordFile) and the initial block number (8).
 * <p>
 * Target record fields: state = byte, bdfPosition = long (position of the block in the block data
 * file, -1 when there is none). Subclasses with another record layout override fillRecord,
 * getBlockRecordForRecordNum, setStateForRecordNumber and getStateForRecordNumber.
 */
public class BlockManifest extends AllocatedRecordFile implements IBlockManifest {

	private static final Logger log = Logger.getLogger(BlockManifest.class.getName());

	private static final int HEADER_SIZE = 16;
	/**
	 * Offset of the initial block number, just past the base class's 8-byte record count.
	 */
	private static final int INITIAL_BLOCK_NUMBER_COL = 8;

	private static final int STATE_SIZE = 1;
	private static final int BDF_POSITION_SIZE = 8;
	/**
	 * 1 + 8 = 9 bytes per record.
	 */
	public static final int RECORD_SIZE = STATE_SIZE + BDF_POSITION_SIZE;

	private static final int STATE_COL = 0;
	/**
	 * State is byte 0 of a record and the position follows at offset 1, so a record reads as a
	 * byte and then a long.
	 */
	private static final int BDF_POSITION_COL = STATE_COL + STATE_SIZE;

	/**
	 * Room for 10000 records, 90000 bytes.
	 */
	private static final int ALLOCATE_SIZE = 10000 * RECORD_SIZE;

	private static final String CSV_EXT = ".csv";

	/**
	 * Fixed for the life of the object, and every block/record conversion depends on it.
	 */
	private final long initialBlockNumber;
	/**
	 * Optional; while it is null, removals are not reported.
	 */
	private IBlockManifestHandler modifiedHandler;
	/** block numbers filled with removed records because no record came for them */
	private long numSkipped;

	public BlockManifest(String path, long initialBlockNumber) {
		this(path, ALLOCATE_SIZE, RECORD_SIZE, initialBlockNumber);
	}

	protected BlockManifest(String path, int allocateSize, int recordSize, long initialBlockNumber) {
		// Note the argument order: the base takes the record size before the allocate size, the
		// reverse of this constructor's order.
		super(path, recordSize, allocateSize, HEADER_SIZE);
		this.initialBlockNumber = initialBlockNumber;
	}

	public final long getInitialBlockNumber() {
		return initialBlockNumber;
	}

	public void setModifiedHandler(IBlockManifestHandler modifiedHandler) {
		this.modifiedHandler = modifiedHandler;
	}

	@Override
	protected byte[] getInitHeaderBytes() {
		// A fresh file starts with a record count of zero and this manifest's initial block
		// number.
		ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE);
		buf.putLong(0L);
		buf.putLong(initialBlockNumber);
		return buf.array();
	}

	@Override
	protected synchronized void fillHeader() {
		super.fillHeader();
		// Written after the base class's header fields, at the offset INITIAL_BLOCK_NUMBER_COL
		// expects.
		headerBuffer.putLong(initialBlockNumber);
	}

	@Override
	protected void init() throws IOException {
		// Runs the base init before the header field at offset 8 is read.
		super.init();
		long stored = getLong(INITIAL_BLOCK_NUMBER_COL);
		// The constructor's value wins. A mismatch is logged and saveHeader is called, and the
		// object keeps using its own value either way; with 500 in the header and 0 passed in,
		// block 0 maps to record 0.
		if (stored != initialBlockNumber) {
			log.warning("Initial block number in header differs from the folder's! header=" + stored
					+ ", initialBlockNumber=" + initialBlockNumber + ", " + this);
			saveHeader();
		}
	}

	/**
	 * Re-reads the record count from the file, for after the file was changed underneath.
	 */
	public synchronized void reset() throws IOException {
		checkOpen();
		// init reads the header again, so the initial block number is checked once more as well.
		init();
	}

	/**
	 * Block numbers are derived from record numbers, so there is nothing cached to reset here;
	 * subclasses that hand out new block numbers drop their counter.
	 */
	public synchronized void resetBlockNumber() throws IOException {
	}

	// ------------------------------------------------------------------------------------------
	// Block number / record number
	// ------------------------------------------------------------------------------------------

	protected final long getBlockNumberFromRecordNumber(long recordNum) {
		// With initialBlockNumber 1000, record 0 is block 1000 and record 5 is block 1005.
		return initialBlockNumber + recordNum;
	}

	protected final long getRecordNumberFromBlockNumber(long blockNumber) {
		// Block numbers below the initial one give a negative record number, which every caller
		// must reject.
		return blockNumber - initialBlockNumber;
	}

	private boolean isValidRecordNumber(long recordNum) {
		// The bound is the current numRecords, so a block that has not been written yet counts as
		// absent.
		return recordNum >= 0 && recordNum < numRecords;
	}

	/**
	 * @return how many block numbers were filled with removed records, since the manifest was made,
	 *         because records were added past a gap
	 */
	public synchronized long getNumSkipped() {
		return numSkipped;
	}

	public synchronized long getLastBlockNum() throws IOException {
		checkOpen();
		// An empty manifest reports BLOCK_NOT_FOUND rather than initialBlockNumber - 1.
		if (numRecords == 0) {
			return BLOCK_NOT_FOUND;
		}
		return getBlockNumberFromRecordNumber(numRecords - 1);
	}

	public synchronized long getNextBlockNum() throws IOException {
		checkOpen();
		// The block number the next appended record gets; with initial 1000 and 3 records this is
		// 1003.
		return getBlockNumberFromRecordNumber(numRecords);
	}

	// ------------------------------------------------------------------------------------------
	// Adding records
	// ------------------------------------------------------------------------------------------

	public synchronized void addBlockRecord(BlockRecord blockRecord) throws IOException {
		// Same path as addExistingBlockRecord: the record's own block number decides where it
		// goes.
		putBlockRecord(blockRecord);
	}

	/**
	 * Adds a record that already has its block number (e.g. received while syncing).
	 */
	public synchronized void addExistingBlockRecord(BlockRecord blockRecord) throws IOException {
		putBlockRecord(blockRecord);
	}

	/**
	 * A block number past the end first fills the gap with removed records; a block number that is
	 * already present overwrites its record.
	 */
	private void putBlockRecord(BlockRecord blockRecord) throws IOException {
		checkOpen();
		long recordNum = getRecordNumberFromBlockNumber(blockRecord.getBlockNumber());
		// Block numbers below initialBlockNumber have no record slot, so they throw instead of
		// being skipped.
		if (recordNum < 0) {
			throw new BlockManifestRuntimeException("BMF-ERROR: Block number is below the initial block number! "
					+ "blockRecord=" + blockRecord + ", initialBlockNumber=" + initialBlockNumber + ", " + this);
		}
		// Pads the gap up to the target. With 3 records and target record 6, records 3, 4 and 5
		// become removed and numSkipped grows by 3; the loop does nothing when the target is
		// inside the file or right at its end.
		for (long r = numRecords; r < recordNum; r++) {
			writeBlockRecordForRecordNumber(newRemovedRecord(getBlockNumberFromRecordNumber(r)), r);
			numSkipped++;
		}
		// A target below numRecords overwrites that record in place, even a removed one.
		writeBlockRecordForRecordNumber(blockRecord, recordNum);
	}

	public synchronized void writeBlockRecordForRecordNumber(BlockRecord blockRecord, long recordNumber)
			throws IOException {
		// fillRecord must run first because writeRecordForRecordNumber writes whatever
		// writeRecordBuffer holds.
		fillRecord(blockRecord);
		writeRecordForRecordNumber(recordNumber);
	}

	/**
	 * Fills writeRecordBuffer with the record, flipped for writing.
	 */
	protected void fillRecord(BlockRecord blockRecord) {
		// Cleared first so nothing from an earlier record remains; flip then limits the buffer to
		// the bytes just put.
		writeRecordBuffer.clear();
		writeRecordBuffer.put(blockRecord.getState());
		writeRecordBuffer.putLong(blockRecord.getBdfPosition());
		writeRecordBuffer.flip();
	}

	protected BlockRecord newRemovedRecord(long blockNumber) throws IOException {
		// Padding records get REMOVED state and position -1, which isValidRecord accepts because
		// removed records need no position.
		return new BlockRecord(blockNumber, BlockRecord.REMOVED, -1L);
	}

	// ------------------------------------------------------------------------------------------
	// Reading records
	// ------------------------------------------------------------------------------------------

	public synchronized boolean containsBlock(long blockNumber) throws IOException {
		BlockRecord record = getBlockRecord(blockNumber);
		// Removed records count as absent, as do block numbers outside the manifest.
		return record != null && !record.isRemoved();
	}

	/**
	 * @return the record of the block, removed or not; null when the block number is not in this
	 *         manifest
	 */
	public synchronized BlockRecord getBlockRecordIndex(long blockNumber) throws IOException {
		// Same lookup as getBlockRecord.
		return getBlockRecord(blockNumber);
	}

	/**
	 * @return the record of the block, removed or not; null when the block number is not in this
	 *         manifest
	 */
	public synchronized BlockRecord getBlockRecord(long blockNumber) throws IOException {
		checkOpen();
		long recordNum = getRecordNumberFromBlockNumber(blockNumber);
		// Out-of-range numbers, including those below the initial block, return null instead of
		// throwing.
		if (!isValidRecordNumber(recordNum)) {
			return null;
		}
		return getBlockRecordForRecordNum(recordNum);
	}

	public BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
		synchronized (this) {
			if (!isValidRecordNumber(recordNum)) {
				return null;
			}
			ByteBuffer record = getRecord(recordNum);
			// A null record buffer is passed on as a missing record.
			if (record == null) {
				return null;
			}
			// Fields are read in the order fillRecord writes them: the state byte, then the
			// position long.
			byte state = record.get();
			long bdfPosition = record.getLong();
			// The block number comes from the record number, not from the file.
			return new BlockRecord(getBlockNumberFromRecordNumber(recordNum), state, bdfPosition);
		}
	}

	public synchronized long getNumberOfNonRemovedRecords() throws IOException {
		checkOpen();
		long count = 0;
		for (long recordNum = 0; recordNum < numRecords; recordNum++) {
			// Reads only the state byte, not the whole record.
			byte state = getStateForRecordNumber(recordNum);
			// REMOVED and COMPACTED both mean the block is gone, here and in every state check
			// below.
			if (state != BlockRecord.REMOVED && state != BlockRecord.COMPACTED) {
				count++;
			}
		}
		return count;
	}

	// ------------------------------------------------------------------------------------------
	// State changes
	// ------------------------------------------------------------------------------------------

	protected synchronized boolean setStateForRecordNumber(long recordNum, byte state) throws IOException {
		if (isValidRecordNumber(recordNum)) {
			write(getRecordPosition(recordNum) + STATE_COL, state);
			return true;
		}
		return false;
	}

	protected synchronized byte getStateForRecordNumber(long recordNum) throws IOException {
		if (isValidRecordNumber(recordNum)) {
			return get(getRecordPosition(recordNum) + STATE_COL);
		}
		// Returns 0 for a record number outside the manifest.
		return 0;
	}

	/**
	 * Moves the block's data position (used when the block data file is compacted).
	 */
	public synchronized boolean setBdfPostionForRecordNumber(long recordNum, long bdfPosition) throws IOException {
		if (isValidRecordNumber(recordNum)) {
			// Overwrites only the 8 position bytes at offset 1 and leaves the state untouched.
			writeLong(getRecordPosition(recordNum) + BDF_POSITION_COL, bdfPosition);
			return true;
		}
		return false;
	}

	/**
	 * Marks the record removed; the record itself stays in place.
	 */
	protected boolean remove(long recordNum) throws IOException {
		// Goes through setStateForRecordNumber so that subclasses with another layout write their
		// own state column.
		return setStateForRecordNumber(recordNum, BlockRecord.REMOVED);
	}

	public synchronized boolean removeBlock(long blockNumber) throws IOException {
		checkOpen();
		// Out-of-range block numbers return false.
		return removeRecord(getRecordNumberFromBlockNumber(blockNumber));
	}

	public synchronized boolean removeBlockForRecordNumber(long recordNumber) throws IOException {
		checkOpen();
		return removeRecord(recordNumber);
	}

	private boolean removeRecord(long recordNum) throws IOException {
		if (!isValidRecordNumber(recordNum)) {
			return false;
		}
		byte state = getStateForRecordNumber(recordNum);
		// Already removed or compacted records return false without calling the handler, so
		// removing a block twice reports it only once.
		if (state == BlockRecord.REMOVED || state == BlockRecord.COMPACTED) {
			return false;
		}
		boolean removed = remove(recordNum);
		if (removed && modifiedHandler != null) {
			// The handler receives the block number, not the record number.
			modifiedHandler.blockRemoved(getBlockNumberFromRecordNumber(recordNum));
		}
		return removed;
	}

	/**
	 * Sets the keep mark of a block that is still in use, so reduction does not remove it.
	 */
	public synchronized void markAsKeep(long blockNumberToKeep, byte keepFlag) throws IOException {
		checkOpen();
		long recordNum = getRecordNumberFromBlockNumber(blockNumberToKeep);
		if (isValidRecordNumber(recordNum)) {
			byte state = getStateForRecordNumber(recordNum);
			// Gone blocks are not revived, and a block that already carries this flag is not
			// rewritten.
			if (state != BlockRecord.REMOVED && state != BlockRecord.COMPACTED && state != keepFlag) {
				setStateForRecordNumber(recordNum, keepFlag);
			}
		}
	}

	/**
	 * Removes every block that is not marked with the keep state of the finished reduction.
	 *
	 * @return the number of blocks removed
	 */
	public synchronized long removeReductionBlocks(byte keepState, ProgressControl control) throws IOException {
		checkOpen();
		long numRemoved = 0;
		for (long recordNum = 0; recordNum < numRecords; recordNum++) {
			// With a control, increment and check run once per record before the state test; a
			// null control skips both.
			if (control != null) {
				control.increment();
				control.check();
			}
			byte state = getStateForRecordNumber(recordNum);
			// Anything not gone and not marked keepState is removed; with keepState 5, a record
			// still at NO_KEEP or at any other keep flag is dropped.
			if (state != BlockRecord.REMOVED && state != BlockRecord.COMPACTED && state != keepState) {
				// removeRecord notifies the handler, so each dropped block is reported.
				if (removeRecord(recordNum)) {
					numRemoved++;
				}
			}
		}
		log.info("Removed reduction blocks - keepState=" + keepState + ", numRemoved=" + numRemoved + ", " + this);
		return numRemoved;
	}

	// ------------------------------------------------------------------------------------------
	// Truncating
	// ------------------------------------------------------------------------------------------

	public synchronized void truncateRecords(long numRecordsToTruncate) throws IOException {
		checkOpen();
		// Clamped at both ends: a negative count truncates nothing and a count above numRecords
		// leaves no records. For example, 10 records and a count of 3 keep 7.
		long keep = Math.max(0L, numRecords - Math.max(0L, numRecordsToTruncate));
		// Truncation is given as the byte position of the first record to drop.
		truncate(getRecordPosition(keep));
	}

	/**
	 * Keeps the records up to and including the block number.
	 */
	public synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException {
		checkOpen();
		// Plus one keeps the given block itself; with initial 1000 and block 1004, records 0 to 4
		// stay, which is 5 records.
		long keep = getRecordNumberFromBlockNumber(blockNumber) + 1;
		if (keep < 0) {
			// A block below the initial one keeps nothing.
			keep = 0;
		}
		// Only shrinks; a block at or past the end leaves the file as it is.
		if (keep < numRecords) {
			truncate(getRecordPosition(keep));
		}
	}

	// ------------------------------------------------------------------------------------------
	// Verify / checksum
	// ------------------------------------------------------------------------------------------

	/**
	 * Checks that every record has a known state and, for live target records, a data position.
	 * Bad records are marked removed when repair is set.
	 *
	 * @return the number of bad records found
	 */
	public synchronized long verify(boolean repair, ProgressControl control) throws IOException {
		checkOpen();
		long numBad = 0;
		for (long recordNum = 0; recordNum < numRecords; recordNum++) {
			if (control != null) {
				control.increment();
				control.check();
			}
			BlockRecord record = getBlockRecordForRecordNum(recordNum);
			if (!isValidRecord(record)) {
				numBad++;
				log.warning("BMF-VERIFY: bad record! recordNum=" + recordNum + ", record=" + record + ", repair=" + repair
						+ ", " + this);
				if (repair) {
					// Repair only marks the record removed; the record and its data position stay
					// in the file.
					removeRecord(recordNum);
				}
			}
		}
		return numBad;
	}

	protected boolean isValidRecord(BlockRecord record) {
		if (record == null) {
			// A null record, such as one whose buffer could not be read, counts as bad.
			return false;
		}
		byte state = record.getState();
		boolean knownState = state == BlockRecord.NO_KEEP || BlockRecord.isKeepState(state)
				|| state == BlockRecord.REMOVED || state == BlockRecord.COMPACTED;
		if (!knownState) {
			return false;
		}
		// Live records need a data position of zero or more; SourceBlock records are exempt from
		// this check.
		if (!record.isRemoved() && !(record instanceof SourceBlock) && record.getBdfPosition() < 0) {
			return false;
		}
		return true;
	}

	public synchronized byte[] generateChecksum() throws IOException {
		// The digest covers the record bytes only, not the header, so manifests with equal records
		// but different initial block numbers give the same checksum.
		MD5 md5 = new MD5();
		populateChecksum(md5);
		return md5.getValue();
	}

	public synchronized void populateChecksum(MD5 md5) throws IOException {
		checkOpen();
		// Records are fed in order, so the digest depends on their order as well as their content.
		for (long recordNum = 0; recordNum < numRecords; recordNum++) {
			ByteBuffer record = getRecord(recordNum);
			if (record != null) {
				md5.update(record);
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// Dumps
	// ------------------------------------------------------------------------------------------

	public void dumpHeader(Logger log, OutputStream out) throws IOException {
		// Column order follows toBMFRecordString, not the on-disk order of state and then
		// position.
		dump(log, out, "blockNumber,bdfPosition,state");
	}

	/**
	 * Writes all records to the manifest path plus "." + timestamp + ".csv" (callers pass the
	 * time of the dump, as for the FMF and the transaction log).
	 */
	public synchronized void dumpBMF(long timestamp) throws IOException {
		// A timestamp of 42 appends .42.csv to the manifest path.
		dumpBMF("." + timestamp + CSV_EXT);
	}

	/**
	 * Writes all records to the manifest path plus the given extension.
	 */
	public synchronized void dumpBMF(String ext) throws IOException {
		// FileOutputStream replaces any file already at that path.
		FileOutputStream out = new FileOutputStream(getPath() + ext);
		try {
			// A null logger sends the header line to the stream only.
			dumpHeader(null, out);
			for (long recordNum = 0; recordNum < numRecords; recordNum++) {
				BlockRecord record = getBlockRecordForRecordNum(recordNum);
				// Null records are skipped, so the dump can have fewer lines than numRecords;
				// removed records are still written.
				if (record != null) {
					dump(null, out, record.toBMFRecordString());
				}
			}
			out.flush();
		}
		finally {
			// Closed in finally so the stream is released even when a record read fails midway.
			out.close();
		}
	}

	/**
	 * Writes one line to the log and/or the stream; either may be null.
	 */
	protected final void dump(Logger log, OutputStream out, String line) throws IOException {
		// Logs only when INFO is enabled for that logger, while the stream always receives the
		// line.
		if (log != null && log.isLoggable(Level.INFO)) {
			log.info(line);
		}
		if (out != null) {
			// Each line ends with a newline and is encoded with the platform default charset.
			out.write((line + "\n").getBytes());
		}
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(super.toString());
		// The log messages above append this string to identify the manifest.
		buffer.append(", initialBlockNumber = ").append(initialBlockNumber);
		return buffer.toString();
	}
}
