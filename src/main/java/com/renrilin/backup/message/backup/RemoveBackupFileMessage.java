/*
 * Source-side message naming a file by its FileId together with a timestamp, serialized as 24
 * bytes: the 16-byte id followed by the 8-byte timestamp.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public final class RemoveBackupFileMessage extends ABackupMessage implements IBackupSourceMessage {

    private static final long serialVersionUID = 2933730494439310843L;

    private FileId fileId;
    private long timestamp;

    public RemoveBackupFileMessage() {
    }

    public RemoveBackupFileMessage(final FileId fileId, final long timestamp) {
        this.fileId = fileId;
        this.timestamp = timestamp;
    }

    public FileId getFileId() {
        return this.fileId;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Reads in the order toBytes writes: the id from the first 16 bytes, then the timestamp from
     * the next 8.
     */
    public void fromBytes(final byte[] bytes) {
        final ByteBuffer buf = ByteBuffer.wrap(bytes);
        this.fileId = FileId.newFileId(MD5Value.getMD5Bytes(buf, true));
        this.timestamp = buf.getLong();
    }

    public byte[] toBytes() {
        // 16 bytes file id + 8 bytes timestamp
        final ByteBuffer buf = ByteBuffer.allocate(24);
        // The id must come before the timestamp to match fromBytes, and fileId must be set, since
        // array() is called on it directly.
        buf.put(FileId.nullCheck(this.fileId.array()));
        buf.putLong(this.timestamp);
        return buf.array();
    }
}
