/*
 * Keeps fixed-size records in a file that grows in preallocated blocks of allocateSize bytes. Each
 * unused slot is filled with 0xFF bytes, and the record count is stored as a long in the first 8
 * header bytes. On open and truncate a block is added if every slot is in use, and init recounts
 * slots and records, using the stored count only as a starting hint. After each write that fills
 * the last slot, another block is appended and the header is saved. Records are assumed to be
 * contiguous from slot 0: the first empty slot ends the count.
 */
package com.renrilin.io;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.ByteArray;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class AllocatedRecordFile extends RecordFile {

    private static final Logger log = Logger.getLogger(AllocatedRecordFile.class.getName());

    /** Must leave enough space for the record count stored at the start of the header */
    private static final long HEADER_SIZE = 8;
    /**
     * 0xFF rather than zero marks a free slot, so a record made wholly of 0xFF bytes reads as
     * empty.
     */
    protected static final byte EMPTY_BYTE = (byte) 0xFF;
    private final byte[] emptyRecord;

    private final int allocateSize;

    /**
     * Whole record slots in the contents, for example 4096 bytes at recordSize 100 gives 40 slots
     * (integer division drops the remaining 96 bytes).
     */
    private long numSlots;

    /**
     * @param path
     * @param recordSize
     * @param allocateSize
     * @param headerSize - must be at least 8 bytes; the first 8 hold the record count
     */
    public AllocatedRecordFile(String path, int recordSize, int allocateSize, int headerSize) {
        super(path, recordSize, headerSize);

        if (headerSize < HEADER_SIZE) {
            throw new DebugRuntimeException("INVALID headerSize=" + headerSize + ", Must be at least "
                    + HEADER_SIZE + " bytes!, path=" + path);
        }

        // allocateSize must be a whole multiple of recordSize of at least one record: with
        // recordSize 64, a value of 4096 gives 64 slots per block, while 100 is rejected.
        if (allocateSize < recordSize || allocateSize % recordSize != 0) {
            throw new DebugRuntimeException("INVALID allocateSize=" + allocateSize + ", recordSize=" + recordSize
                    + ", path=" + path);
        }

        this.allocateSize = allocateSize;
        this.emptyRecord = getEmptyRecord();
    }

    protected byte[] getEmptyRecord() {
        byte[] emptyRecord = new byte[recordSize];
        for (int i = 0; i < emptyRecord.length; i++) {
            emptyRecord[i] = EMPTY_BYTE;
        }
        return emptyRecord;
    }

    @Override
    public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
        IDataFile dataFile = super.open();
        // allocate(true) only grows the file when every slot is used, as in a new file with 0
        // slots and 0 records, and then reruns init so the counts match the grown file.
        allocate(true);
        return dataFile;
    }

    @Override
    protected void cleanup() {
        super.cleanup();
        try {
            if (isOpen()) {
                saveHeader();
            }
        } catch (IOException e) {
            log.warning("Exception writing numRecords to header! " + e + ", " + this);
        }
    }

    private long readNumRecordsFromHeader() throws IOException {
        long numRecords = getLong(0);
        return numRecords;
    }

    @Override
    protected synchronized void fillHeader() {
        super.fillHeader();
        // readNumRecordsFromHeader reads the count back from offset 0, so the long written here
        // must land at the start of the header.
        headerBuffer.putLong(numRecords);
    }

    @Override
    protected void init() throws IOException {
        // The order matters: slot counting needs the contents size set up by super.init, and the
        // record scan uses numSlots as its bound.
        super.init();
        initNumSlots();
        initNumRecords();
    }

    private void initNumSlots() throws IOException {
        numSlots = getContentsSize() / recordSize;
    }

    private void initNumRecords() throws IOException {
        long fromHeader = readNumRecordsFromHeader();
        if (numSlots != 0) {
            // A stored count below zero or beyond the slot count is ignored and the scan starts
            // from 0.
            if (fromHeader < 0 || fromHeader > numSlots) {
                fromHeader = 0;
            }

            long i;
            // The scan walks back from the hint to the last filled slot, then forward to the first
            // empty one. With a hint of 5 and slots 0..2 filled, the back scan stops at 2 and the
            // forward scan stops at 3, so numRecords becomes 3.
            for (i = fromHeader - 1; i >= 0; i--) {
                ByteBuffer record = getRecord(i);
                if (!isEmpty(record)) {
                    break;
                }
            }
            // If every slot below the hint is empty, i ends at -1 and is reset so the forward scan
            // starts at slot 0.
            if (i < 0) {
                i = 0;
            }
            for (; i < numSlots; i++) {
                ByteBuffer record = getRecord(i);
                if (isEmpty(record)) {
                    break;
                }
            }
            numRecords = i;
        } else {
            numRecords = 0;
        }

        // The header is rewritten only when the recount differs from the stored value.
        if (fromHeader != numRecords) {
            saveHeader();
        }
    }

    public int getAllocateSize() {
        return allocateSize;
    }

    public final long getNumSlots() {
        return numSlots;
    }

    private void allocate(boolean init) throws IOException {
        if (numSlots == getNumRecords()) {
            long start = System.currentTimeMillis();
            int numAdditionalSlots = allocateSize / recordSize;
            long startRecNum = getNumRecords();
            long endRecNum = startRecNum + numAdditionalSlots;
            // Empty records are written starting right after the last slot, which extends the
            // file; with 10 full slots and 4096/64, slots 10 through 73 are added.
            for (long recordNum = startRecNum; recordNum < endRecNum; recordNum++) {
                writeEmpty(recordNum);
            }
            if (init) {
                init();
            } else {
                confirmContentsSize();
                // numRecords is restored to its count before the empty writes, and numSlots is
                // recomputed from the grown contents.
                numRecords = startRecNum;
                initNumSlots();
                saveHeader();
            }

            log.info("Done allocating space. time(ms)=" + (System.currentTimeMillis() - start)
                    + ", numAdditionalSlots=" + numAdditionalSlots + ", " + this);
        }
    }

    private void writeEmpty(long recordNum) throws IOException {
        // The shared write buffer is cleared, filled with one empty record and flipped, so it
        // holds exactly one record for the write.
        writeRecordBuffer.clear();
        writeRecordBuffer.put(emptyRecord);
        writeRecordBuffer.flip();
        writeRecordForRecordNumber(recordNum);
    }

    @Override
    public synchronized void truncate(long size) throws IOException {
        super.truncate(size);
        allocate(true);
    }

    @Override
    public synchronized void write(ByteBuffer src, long position) throws IOException {
        super.write(src, position);

        // Once a write uses the last slot, a block is appended without rescanning the records.
        if (numSlots == getNumRecords()) {
            allocate(false);
        }
    }

    protected boolean isEmpty(ByteBuffer record) {
        // A record counts as empty when it is null, or when it has exactly recordSize bytes
        // remaining and its backing array matches the 0xFF pattern.
        return record == null || (record.remaining() == recordSize && ByteArray.equals(emptyRecord, record.array()));
    }

    protected synchronized boolean containsRecordNumber(long recordNum) throws IOException {
        // recordNum equal to numRecords passes this check; that slot is normally the first empty
        // one, so it reads as absent.
        if (recordNum < 0 || recordNum > numRecords) {
            return false;
        }
        ByteBuffer record = getRecord(recordNum);
        return !isEmpty(record);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append(", allocateSize = ").append(allocateSize);
        buffer.append(", numSlots = ").append(numSlots);
        buffer.append("]");
        return buffer.toString();
    }

}
