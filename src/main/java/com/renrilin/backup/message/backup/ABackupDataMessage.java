/*
 * Base for messages that carry one backup data block: a fixed 54-byte header describing the block,
 * followed by the block bytes. toBytes writes the header through putHeader and then drains the
 * BackupData's data buffer into one array. fromBytes reads the same fields in the same order,
 * checks the payload length and hands the rest of the buffer to a new BackupData. Subclasses can
 * call putHeader directly to write the header into a buffer they already hold.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.utils.LangUtils;

import java.nio.ByteBuffer;

public abstract class ABackupDataMessage extends ABackupMessage {

    private static final long serialVersionUID = -2164702448931712286L;

    /**
     * Set by the constructor or replaced by fromBytes; every other method dereferences it, so an
     * instance built with the no-arg constructor must go through fromBytes first.
     */
    protected BackupData backupData;

    /**
     * Header layout: blockNumber (8) + sourceLength (4) + sourceWeakChecksum (4) + sourceStrongChecksum (16) + state (1)
     * + type (1) + backupLength (4) + backupChecksum (16) = 54 bytes
     */
    public static final int DATA_HEADER_SIZE = 34 + 4 + 16;
    private static final int CHECKSUM_SIZE = 16;
    /** 20MB max data length */
    private static final int MAX_DATA_BYTES = 20 * 1024 * 1024;

    public ABackupDataMessage() {
    }

    public BackupData getBackupData() {
        return backupData;
    }

    public ABackupDataMessage(final BackupData backupData) {
        this.backupData = backupData;
    }

    public void fromBytes(final byte[] bytes) {
        this.fromBytes(ByteBuffer.wrap(bytes));
    }

    /**
     * Expects the buffer positioned at the header start, with exactly backupLength bytes after the
     * header; for example, a 54-byte header followed by 100 bytes needs a backupLength of 100. A
     * negative backupLength passes the 20 MB check but still fails the remaining check, since
     * remaining() is never negative.
     */
    public void fromBytes(final ByteBuffer buffer) {

        final long blockNumber = buffer.getLong();

        final int sourceLength = buffer.getInt();

        final int sourceWeakChecksum = buffer.getInt();

        final byte[] sourceStrongChecksum = new byte[CHECKSUM_SIZE];
        buffer.get(sourceStrongChecksum);

        final byte state = buffer.get();

        final byte type = buffer.get();

        final int backupLength = buffer.getInt();

        final byte[] backupChecksum = new byte[CHECKSUM_SIZE];
        buffer.get(backupChecksum);

        if (backupLength > MAX_DATA_BYTES) {
            throw new RuntimeException("Invalid data length! - MAX_DATA_BYTES=" + MAX_DATA_BYTES + ", backupLength=" + backupLength);
        }

        if (buffer.remaining() != backupLength) {
            throw new RuntimeException("Did not receive the full data! - backupLength=" + backupLength + ", rem=" + buffer.remaining());
        }

        this.backupData = new BackupData(blockNumber, sourceLength, sourceWeakChecksum, new MD5Value(sourceStrongChecksum), state, type, new MD5Value(backupChecksum),
                buffer);
    }

    @Override
    public byte[] toBytes() {

        // Putting the data buffer advances its position to its limit, so a later toBytes or
        // length() call sees zero remaining bytes unless the caller flips or rewinds it.
        final int dataLength = this.backupData.getDataBuffer().remaining();
        final ByteBuffer buffer = ByteBuffer.allocate(DATA_HEADER_SIZE + dataLength);

        this.putHeader(buffer);

        buffer.put(this.backupData.getDataBuffer());

        return buffer.array();
    }

    protected final void putHeader(final ByteBuffer buffer) {
        final int dataLength = this.backupData.getBackupLength();
        buffer.putLong(this.backupData.getBlockNumber());
        buffer.putInt(this.backupData.getSourceLength());
        buffer.putInt(this.backupData.getSourceWeakChecksum());
        buffer.put(this.backupData.getSourceStrongChecksum().array());
        buffer.put(this.backupData.getState());
        buffer.put(this.backupData.getType());
        buffer.putInt(dataLength);
        buffer.put(this.backupData.getBackupChecksum().array());
    }

    @Override
    public int length() {
        return DATA_HEADER_SIZE + this.backupData.getDataBuffer().remaining();
    }

    /**
     * Zero here; the concrete messages override this with their own serialVersionUID.
     */
    public long getRemoteId() {
        return 0l;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode()).append("[ ");
        b.append(this.backupData);
        b.append("]");
        return b.toString();
    }

}
