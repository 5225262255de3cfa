/*
 * Treats a DataFile as an array of fixed-size records after a header of headerSize bytes, and
 * keeps numRecords in step with it. The count is set from the contents size whenever init runs and
 * is raised by every write that reaches past the last record, so getEmptyPosition names the slot
 * for appending. Reads return a fresh flipped buffer per record, or null for a short one;
 * subclasses fill writeRecordBuffer and call writeRecordForRecordNumber to store a record. The
 * methods that touch numRecords are synchronized on the file.
 */
package com.renrilin.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

/**
 * A {@link DataFile} of fixed-size records stored one after another after the header. Record n starts at
 * headerSize + n * recordSize.
 */
public class RecordFile extends DataFile {

    private static final Logger log = Logger.getLogger(RecordFile.class.getName());

    protected final int recordSize;

    /** number of records in the file, counted from the contents size */
    protected long numRecords;

    /** scratch buffer of one record, filled by subclasses before writeRecordForRecordNumber */
    protected final ByteBuffer writeRecordBuffer;

    public RecordFile(String path, int recordSize) {
        this(path, recordSize, 0);
    }

    public RecordFile(String path, int recordSize, int headerSize) {
        super(path, headerSize);
        this.recordSize = recordSize;
        this.writeRecordBuffer = ByteBuffer.allocate(recordSize);
    }

    @Override
    protected void init() throws IOException {
        super.init();
        // Integer division drops a partial record at the end, e.g. 1030 content bytes with
        // recordSize 100 give 10 records; confirmContentsSize warns about such a tail.
        this.numRecords = getContentsSize() / recordSize;
    }

    public final int getRecordSize() {
        return recordSize;
    }

    public synchronized long getNumRecords() {
        return numRecords;
    }

    /**
     * @return the file position of the given record
     */
    public final long getRecordPosition(long recordNum) {
        // The arithmetic is long because recordNum is long, e.g. headerSize 16, recordSize 100 and
        // record 3 give 16 + 300 = 316.
        return headerSize + recordNum * recordSize;
    }

    /**
     * @return the file position just after the last record, where the next record goes
     */
    public synchronized long getEmptyPosition() {
        return getRecordPosition(getNumRecords());
    }

    /**
     * @return the record at the given position, flipped for reading; null if the file holds no whole record there
     */
    public synchronized ByteBuffer getRecordAtPosition(long position) throws IOException {
        ByteBuffer record = ByteBuffer.allocate(recordSize);
        // A read shorter than recordSize, past the end or at a partial tail record, yields null
        // rather than a partial record.
        int read = get(record, position);
        if (read < recordSize) {
            return null;
        }
        // Flipped so the caller reads from the record's first byte.
        record.flip();
        return record;
    }

    /**
     * @return the record with the given number, or null if it lies past the end of the file
     */
    public synchronized ByteBuffer getRecord(long recordNum) throws IOException {
        return getRecordAtPosition(getRecordPosition(recordNum));
    }

    /**
     * Writes the (flipped) writeRecordBuffer as the given record.
     */
    protected synchronized void writeRecordForRecordNumber(long recordNum) throws IOException {
        // Writes whatever remains in writeRecordBuffer, so the subclass must have filled and
        // flipped it to one record first.
        write(writeRecordBuffer, getRecordPosition(recordNum));
    }

    @Override
    public synchronized void write(ByteBuffer src, long position) throws IOException {
        // The length is taken before super.write, which may move src's position.
        int length = src.remaining();
        super.write(src, position);
        long end = position + length;
        // A write that ends inside the header adds no records.
        if (end > headerSize) {
            // a write that reaches past the last record adds records
            long endRecord = (end - headerSize + recordSize - 1) / recordSize;
            // The count only grows; overwriting earlier records leaves it unchanged.
            if (endRecord > numRecords) {
                numRecords = endRecord;
            }
        }
    }

    @Override
    public synchronized void truncate(long size) throws IOException {
        super.truncate(size);
        // init() ran again inside truncate, so numRecords already matches the new size
    }

    /**
     * Logs a warning when the contents do not hold a whole number of records (a partial record at the end).
     */
    protected synchronized void confirmContentsSize() {
        long contentsSize = getContentsSize();
        // A remainder means trailing bytes that getRecord never returns, since they do not make a
        // whole record.
        if (contentsSize % recordSize != 0) {
            log.warning("Contents size is not a multiple of recordSize! contentsSize=" + contentsSize
                + ", recordSize=" + recordSize + ", " + this);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append("[recordSize = ").append(recordSize);
        sb.append(", numRecords = ").append(numRecords);
        return sb.toString();
    }
}
