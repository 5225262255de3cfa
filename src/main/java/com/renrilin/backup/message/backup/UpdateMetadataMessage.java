/*
 * Source-side message that records, for one FileId, the block number of its metadata and its
 * last-modified time. It is serialized as 32 bytes: the 16-byte id followed by two 8-byte longs.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public final class UpdateMetadataMessage extends ABackupMessage implements IBackupSourceMessage {

    private static final long serialVersionUID = -1588830689012957915L;

    private FileId fileId;
    private long metadataBlockNumber;
    private long lastModified;

    public UpdateMetadataMessage() {
    }

    public UpdateMetadataMessage(final FileId fileId, final long metadataBlockNumber, final long lastModified) {
        this.fileId = fileId;
        this.metadataBlockNumber = metadataBlockNumber;
        this.lastModified = lastModified;
    }

    public FileId getFileId() {
        return this.fileId;
    }

    public long getMetadataBlockNumber() {
        return this.metadataBlockNumber;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    /**
     * Fields are read in the order toBytes writes them: the id from the first 16 bytes, the block
     * number from bytes 16 to 23 and lastModified from bytes 24 to 31.
     */
    public void fromBytes(final byte[] bytes) {
        final ByteBuffer buf = ByteBuffer.wrap(bytes);
        this.fileId = new FileId(MD5Value.getMD5Bytes(buf));
        this.metadataBlockNumber = buf.getLong();
        this.lastModified = buf.getLong();
    }

    public byte[] toBytes() {
        // 32 = 16 id bytes + 8 for metadataBlockNumber + 8 for lastModified; fileId must be set
        // before this call.
        final ByteBuffer buf = ByteBuffer.allocate(32);
        buf.put(this.fileId.array());
        buf.putLong(this.metadataBlockNumber);
        buf.putLong(this.lastModified);
        buf.flip();
        return buf.array();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
