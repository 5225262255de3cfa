/*
 * Announces that restore of one secure file version is starting, and carries a handler id, a block
 * count and optional restore metadata. toBytes and fromBytes share one big-endian layout: the file
 * version, a 2-byte handler id and a 4-byte block count. Then comes a metadata section of one
 * block-type byte, a 16-byte MD5 checksum, a 4-byte length and the data bytes. length() sizes the
 * buffer that toBytes fills, so the size sum and the write order must change together.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.ASecureFileVersionMessage;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.crypto.MD5Value;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Represents the start of a restore operation.
 */
public final class FileRestoreStartedMessage extends ASecureFileVersionMessage implements IBackupTargetMessage {

    private static final long serialVersionUID = -516780576006781521L;
    private short handlerId;
    private int numBlocks;
    /**
     * Null when no metadata is carried; fromBytes sets it only when the encoded length is
     * positive.
     */
    private RestoreMetadata restoreMetadata;

    public FileRestoreStartedMessage() {
    }

    public FileRestoreStartedMessage(SecureFileVersion fileVersion, short handlerId, int numBlocks, RestoreMetadata restoreMetadata) {
        super(fileVersion);
        this.handlerId = handlerId;
        this.numBlocks = numBlocks;
        this.restoreMetadata = restoreMetadata;
    }

    public short getHandlerId() {
        return handlerId;
    }

    public int getNumberOfBlocks() {
        return numBlocks;
    }

    public RestoreMetadata getRestoreMetadata() {
        return restoreMetadata;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // Fields are read in exactly the order toBytes writes them; reordering either side breaks
        // the other.
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        fileVersion = new SecureFileVersion(buf);
        handlerId = buf.getShort();
        numBlocks = buf.getInt();
        byte metadataBlockType = buf.get();
        // The checksum is always read, even when the length that follows is zero and the value is
        // then discarded.
        MD5Value metadataSourceCksm = MD5Value.newMD5Value(MD5Value.getMD5Bytes(buf));
        int metadataLen = buf.getInt();
        if (metadataLen > 0) {
            // Checks the declared length against the bytes left before allocating, so a corrupt
            // large length throws instead of creating a huge array.
            if (metadataLen > buf.remaining()) {
                throw new BufferUnderflowException();
            }
            byte[] metadata = new byte[metadataLen];
            buf.get(metadata);
            restoreMetadata = new RestoreMetadata(metadata, metadataSourceCksm, metadataBlockType);
        }
    }

    @Override
    public byte[] toBytes() {
        final int len = length();
        // The buffer holds exactly length() bytes; writing more than length() counts throws
        // BufferOverflowException.
        final ByteBuffer buf = ByteBuffer.allocate(len);
        fileVersion.toBytes(buf);
        buf.putShort(handlerId);
        buf.putInt(numBlocks);
        if (restoreMetadata != null) {
            buf.put(restoreMetadata.getBlockType());
            buf.put(restoreMetadata.getSourceStrongChecksum().array());
            final int metadataLen = getMetadataLen();
            buf.putInt(metadataLen);
            buf.put(restoreMetadata.getData());
        } else {
            // Without metadata, writes a zero type byte, the placeholder checksum and a zero
            // length, so the layout keeps its fixed size and fromBytes skips the data.
            buf.put((byte)0);
            buf.put(MD5Value.NULL);
            buf.putInt(0);
        }
        // flip does not change what array() returns; the whole backing array of len bytes is
        // returned.
        buf.flip();
        return buf.array();
    }

    @Override
    public int length() {
        // The fixed parts are handler id 2, block count 4, type 1, checksum 16 and length 4. With
        // 10 metadata bytes this gives super.length() + 37.
        return super.length() + 2 + 4 + 1 + 16 + 4 + getMetadataLen();
    }

    private int getMetadataLen() {
        return restoreMetadata != null ? restoreMetadata.getData().length : 0;
    }

    public long getRemoteId() {
        return -516780576006781521L;
    }

}
