/*
 * Carries the source's manifest state to the target: two MD5 checksums, a block number, a
 * modification time and a selection flag. toBytes packs them into a fixed 49-byte buffer and
 * fromBytes reads them back in the same order, so both methods must change together whenever a
 * field is added, removed or moved.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;

/**
 * Validate manifest message from source.
 */
public final class ValidateManifestMessage extends ABackupMessage implements IBackupSourceMessage {

    private static final long serialVersionUID = -9057943356219637172L;

    private MD5Value txLogChecksum;
    private long lastSourceBlockNum;
    private MD5Value propertiesChecksum;
    private long pathsLastModified;
    private boolean selectedForBackup;
    
    public ValidateManifestMessage() {
    }

    public ValidateManifestMessage(
            final MD5Value txLogChecksum,
            final long lastSourceBlockNum,
            final MD5Value propertiesChecksum, 
            final long pathsLastModified,
            final boolean selectedForBackup) {
        this.txLogChecksum = txLogChecksum;
        this.lastSourceBlockNum = lastSourceBlockNum;
        this.propertiesChecksum = propertiesChecksum;
        this.pathsLastModified = pathsLastModified;
        this.selectedForBackup = selectedForBackup;
    }

    public long getLastSourceBlockNum() {
        return lastSourceBlockNum;
    }

    public MD5Value getTxLogChecksum() {
        return txLogChecksum;
    }

    public MD5Value getPropertiesChecksum() {
        return propertiesChecksum;
    }
    
    public long getPathsLastModified() {
        return pathsLastModified;
    }
    
    public boolean isSelectedForBackup() {
        return selectedForBackup;
    }

    /**
     * Each read advances the buffer position, so the order must match toBytes exactly; an array
     * shorter than 49 bytes makes ByteBuffer throw BufferUnderflowException.
     */
    @Override
    public void fromBytes(final byte[] bytes) {
        final var buf = ByteBuffer.wrap(bytes);
        txLogChecksum = new MD5Value(MD5Value.getMD5Bytes(buf, true));
        lastSourceBlockNum = buf.getLong();
        propertiesChecksum = new MD5Value(MD5Value.getMD5Bytes(buf, true));
        pathsLastModified = buf.getLong();
        selectedForBackup = com.renrilin.io.Byte.toBoolean(buf.get());
    }

    @Override
    public byte[] toBytes() {
        // 49 bytes is 16 for each of the two checksums, 8 for each of the two longs and 1 for the
        // boolean: 16+8+16+8+1.
        final var buf = ByteBuffer.allocate(49);
        buf.put(MD5Value.toNullBytes(txLogChecksum));
        // Longs are written in ByteBuffer's default big-endian order, and fromBytes reads them
        // with that same default.
        buf.putLong(lastSourceBlockNum);
        buf.put(MD5Value.toNullBytes(propertiesChecksum));
        buf.putLong(pathsLastModified);
        buf.put(com.renrilin.io.Byte.fromBoolean(selectedForBackup));
        return buf.array();
    }
    
    public long getRemoteId() {
        return -9057943356219637172L;
    }
}
