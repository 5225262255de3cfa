package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.DataFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BlockDataFile extends DataFile {

    private static final Logger log = Logger.getLogger(BlockDataFile.class.getName());

    /*
     * Backup block layout on disk:
     *      blockNumber            - long - 8 bytes
     *      sourceLength           - int  - 4 bytes
     *      sourceWeakChecksum     - int  - 4 bytes
     *      sourceStrongChecksum   - MD5  - 16 bytes
     *      backupType             - byte - 1 byte
     *      backupLength           - int  - 4 bytes
     *      backupChecksum         - MD5  - 16 bytes
     */

    static final int BLOCK_NUMBER_SIZE = 8;
    static final int SOURCE_LENGTH_SIZE = 4;
    static final int SOURCE_WEAK_SIZE = 4;
    static final int SOURCE_MD5_SIZE = 16;
    static final int TYPE_SIZE = 1;
    static final int BACKUP_LENGTH_SIZE = 4;
    static final int BACKUP_MD5_SIZE = 16;

    /**
     * Worked size: 8 + 4 + 4 + 16 + 1 + 4 + 16 = 53 bytes of fixed data ahead of each block's
     * backup bytes.
     */
    public static final int BACKUP_FIXED_SIZE = BLOCK_NUMBER_SIZE + SOURCE_LENGTH_SIZE + SOURCE_WEAK_SIZE + SOURCE_MD5_SIZE + TYPE_SIZE + BACKUP_LENGTH_SIZE
            + BACKUP_MD5_SIZE;

    /**
     * Offsets follow the layout: 0, 8, 12, 16, 32, 33 and 37. getBackupLength reads BACKUP_LEN_COL
     * (33) directly.
     */
    static final int BLOCK_NUMBER_COL = 0;
    static final int SOURCE_LENGTH_COL = BLOCK_NUMBER_COL + BLOCK_NUMBER_SIZE;
    static final int SOURCE_WEAK_COL = SOURCE_LENGTH_COL + SOURCE_LENGTH_SIZE;
    static final int SOURCE_MD5_COL = SOURCE_WEAK_COL + SOURCE_WEAK_SIZE;
    static final int TYPE_COL = SOURCE_MD5_COL + SOURCE_MD5_SIZE;
    static final int BACKUP_LEN_COL = TYPE_COL + TYPE_SIZE;
    static final int BACKUP_MD5_COL = BACKUP_LEN_COL + BACKUP_LENGTH_SIZE;

    /** size of the header in front of the first block */
    public static final int BDF_HEADER_SIZE = 256;

    /**
     * Both buffers are exactly BACKUP_FIXED_SIZE and are reused by every call on this instance, so
     * overlapping reads or stores on one instance share their contents.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocate(BACKUP_FIXED_SIZE);
    private final ByteBuffer writeBuffer = ByteBuffer.allocate(BACKUP_FIXED_SIZE);

    public BlockDataFile(String path) {
        super(path, BDF_HEADER_SIZE);
    }

    /**
     * Adds the backup block to the data file.
     */
    public final void addBackupData(BackupData backupData) throws IOException {
        // New blocks are appended at the current data size, with the fixed record and the backup
        // bytes written back to back.
        final long bdfPosition = getDataSize();
        storeBackupData(backupData, bdfPosition);
    }

    final void storeBackupData(BackupData backupData, long bdfPosition) throws IOException {
        // Nothing is stored at or before position 0.
        if (bdfPosition <= 0) {
            throw new BlockManifestRuntimeException("INVALID BDF POSITION WHEN STORING!! bdfPosition=" + bdfPosition + ",  backupData=" + backupData + ", " + this);
        }

        final long blockNumber = backupData.getBlockNumber();
        // Only 0 at exactly BDF_HEADER_SIZE (256), the first record slot, passes. Every negative
        // number is rejected.
        if (blockNumber <= 0) {
            // a 0 block number is only allowed at the very beginning of the bdf (legacy)
            if (blockNumber != 0 || bdfPosition != BDF_HEADER_SIZE) {
                throw new BlockManifestRuntimeException("INVALID BLOCK NUMBER WHEN STORING!! bdfPosition=" + bdfPosition + ", blockNumber=" + blockNumber + ",  backupData="
                        + backupData + ", " + this);
            }

            if (log.isLoggable(Level.FINE)) {
                log.fine("Legacy support for blockNumber=0. " + this);
            }
        }

        final ByteBuffer dataBuffer = backupData.getDataBuffer();

        final int backupLength = backupData.getBackupLength();
        final int rem = dataBuffer.remaining();
        // The stored length must describe exactly the bytes written after the fixed record,
        // because reads size the data from it.
        if (backupLength != rem) {
            throw new BlockManifestRuntimeException("Backup length DOES NOT MATCH actual remaining WHEN STORING!! bdfPosition=" + bdfPosition + ",  backupData=" + backupData
                    + ", " + this);
        }

        // Write fixed piece into writeBuffer
        writeBuffer.clear();
        writeBuffer.putLong(blockNumber);
        writeBuffer.putInt(backupData.getSourceLength());
        writeBuffer.putInt(backupData.getSourceWeakChecksum());
        // Each MD5 array must be 16 bytes to keep the 53-byte layout. A longer one overflows
        // writeBuffer.
        writeBuffer.put(backupData.getSourceStrongChecksum().array());
        writeBuffer.put(backupData.getType());
        writeBuffer.putInt(backupLength);
        writeBuffer.put(backupData.getBackupChecksum().array());
        // flip limits the buffer to the 53 bytes just put. The position is set on backupData only
        // after both writes return, so a failed write leaves it unset.
        writeBuffer.flip();

        // Write the fixed portion
        write(writeBuffer, bdfPosition);

        // Now write the block into the file
        write(dataBuffer, bdfPosition + BACKUP_FIXED_SIZE);

        // Update the block so it can be referenced from the bmf
        backupData.setBdfPosition(bdfPosition);
    }

    /**
     * Returns the backup block information for the specified block record.
     */
    public final BackupBlock getBackupBlock(BlockRecord blockRecord) throws IOException {
        // A removed record or a negative position never touches the file. A removed-block
        // placeholder is returned instead.
        if (blockRecord.isRemoved() || blockRecord.getBdfPosition() <= -1) {
            return BackupBlock.newRemovedBlock(blockRecord.getBlockNumber());
        }
        return getBackupBlock(blockRecord.getBdfPosition(), blockRecord.getBlockNumber(), blockRecord.getState());
    }

    private final BackupBlock getBackupBlock(long bdfPosition, long blockNumber, byte state) throws IOException {
        // Positions inside the 256-byte header cannot hold a block.
        if (bdfPosition < BDF_HEADER_SIZE) {
            throw new BadBlockException("INVALID BDF POSITION! blockNumber=" + blockNumber + ", bdfPosition=" + bdfPosition + ", state=" + state);
        }
        final ByteBuffer buf = getFixedPortionAtPosition(bdfPosition, blockNumber, state);
        // parse the info from the ByteBuffer instead of reading again
        final long blockNumFromFile = buf.getLong();
        int sourceLen = buf.getInt();
        int sourceWeak = buf.getInt();
        final byte[] sourceMD5 = new byte[SOURCE_MD5_SIZE];
        buf.get(sourceMD5);
        final byte type = buf.get();
        int backupLen = buf.getInt();
        final byte[] backupMD5 = new byte[BACKUP_MD5_SIZE];
        buf.get(backupMD5);
        // The block is built before the check so the exception message can include what was read.
        final BackupBlock block = new BackupBlock(blockNumFromFile, sourceLen, sourceWeak, new MD5Value(sourceMD5), state, type, bdfPosition, backupLen, new MD5Value(backupMD5));
        // the block number passed in should always match
        if (blockNumFromFile != blockNumber) {
            // A mismatch means the position points at some other record's bytes.
            throw new BadBlockException("INVALID BLOCK DATA! blockNumber=" + blockNumber + ", blockNumFromFile=" + blockNumFromFile + ", built block=" + block);
        }
        return block;
    }

    /**
     * Returns the backup block length for the specified block record.
     */
    public final int getBackupLength(BlockRecord blockRecord) throws IOException {
        if (blockRecord.isRemoved() || blockRecord.getBdfPosition() <= -1) {
            return 0;
        }
        // optimize by not checking the rest of the fixed portion
        long bdfPosition = blockRecord.getBdfPosition();
        // Reads only the 8-byte block number and the 4-byte length at offset 33, not the whole
        // 53-byte record.
        final long blockNumFromFile = super.getLong(bdfPosition);
        // the block number passed in should always match
        if (blockNumFromFile != blockRecord.getBlockNumber()) {
            // Unlike getBackupBlock, a mismatched block number is logged and reported as length 0
            // rather than thrown.
            log.warning("getBackupLength(): INVALID BLOCK DATA! blockNumber=" + blockRecord.getBlockNumber() + ", blockNumFromFile=" + blockNumFromFile + ", " + this);
            return 0;
        }
        // get the len
        int backupLen = super.getInt(bdfPosition + BACKUP_LEN_COL);
        return backupLen;
    }

    /**
     * Returns a buffer with the block info at the specified position.
     */
    private ByteBuffer getFixedPortionAtPosition(long position, long blockNumber, byte state) throws IOException {
        // The returned buffer is the shared readBuffer, and its contents hold only until the next
        // read on this instance.
        readBuffer.clear();
        super.get(readBuffer, position);
        readBuffer.flip();
        // A read of fewer than 53 bytes, for example at the end of the file, is an incomplete
        // record.
        if (readBuffer.remaining() != BACKUP_FIXED_SIZE) {
            throw new BadBlockException("INCOMPLETE BACKUP BLOCK RECORD! position=" + position + ", blockNumber=" + blockNumber + ", state=" + state + ", readBuffer=" + readBuffer);
        }
        return readBuffer;
    }

    /** Returns the block info for the specified block record from the BDF file, along with its contents. */
    public final BackupData getBackupData(BlockRecord blockRecord) throws IOException {
        if (blockRecord.isRemoved() || blockRecord.getBdfPosition() <= -1) {
            return BackupData.newRemovedBlock(blockRecord.getBlockNumber());
        }
        return getBackupData(blockRecord.getBdfPosition(), blockRecord.getBlockNumber(), blockRecord.getState());
    }

    private final BackupData getBackupData(long bdfPosition, long blockNumber, byte state) throws IOException {
        BackupBlock block = getBackupBlock(bdfPosition, blockNumber, state);

        // now we have the block, read the data by first determining block size
        final int backupLength = block.getBackupLength();
        // 5242880 is 5 * 1024 * 1024. Lengths outside 1 byte to 5 MiB are rejected before the data
        // array is allocated.
        if (backupLength < 1 || backupLength > 5242880) {
            throw new BadBlockException("INVALID BLOCK LENGTH! backupLength=" + backupLength + ", bdfPosition=" + bdfPosition + ", blockNumber=" + blockNumber + ", state=" + state
                    + ", block=" + block);
        }

        // read in data
        final byte data[] = getBytes(backupLength, block.getBdfPosition() + BlockDataFile.BACKUP_FIXED_SIZE);
        return new BackupData(block, ByteBuffer.wrap(data));

    }

}
