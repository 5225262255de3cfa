/*
 * Reports the target's validation outcome: four validity flags, a block number, a timestamp, a
 * replace flag and a cancel flag. toBytes and fromBytes share a fixed 22-byte layout, with each
 * boolean stored as one byte through com.renrilin.io.Byte and each long as eight bytes, and the
 * read order mirrors the write order.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.message.Message;

import java.nio.ByteBuffer;

/**
 * Returns results of any validation on the manifest.
 */
public final class ValidateManifestResultMessage extends Message implements IBackupTargetMessage {
    private static final long serialVersionUID = 1734184293017293262L;

    private boolean txValid;
    private boolean bmfValid;
    private boolean propsValid;
    private boolean pathsValid;
    private long lastBlockNum;
    private long timestamp;
    private boolean replace;
    /**
     * Unlike the other fields, this one can change after construction through setCancelValidating.
     */
    private boolean cancelValidating;

    public ValidateManifestResultMessage() {

    }

    /**
     * Sets only the cancel flag; every validity flag stays false and both longs stay zero, yet
     * serialization still writes all 22 bytes.
     */
    public ValidateManifestResultMessage(final boolean cancel) {
        cancelValidating = cancel;
    }

    /**
     * Leaves cancelValidating false; a caller that also needs it set must call setCancelValidating
     * afterwards.
     */
    public ValidateManifestResultMessage(final boolean txValid, final boolean bmfValid,
            final boolean propsValid, final boolean pathsValid, final long lastBlockNum, final long timestamp,
            final boolean replace) {
        this.txValid = txValid;
        this.bmfValid = bmfValid;
        this.propsValid = propsValid;
        this.pathsValid = pathsValid;
        this.lastBlockNum = lastBlockNum;
        this.timestamp = timestamp;
        this.replace = replace;
    }

    public boolean isTxValid() {
        return txValid;
    }

    public boolean isBmfValid() {
        return bmfValid;
    }

    public boolean isPropsValid() {
        return propsValid;
    }

    public boolean isPathsValid() {
        return pathsValid;
    }

    public long getLastBlockNum() {
        return lastBlockNum;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isReplace() {
        return replace;
    }

    public boolean isCancelValidating() {
        return cancelValidating;
    }

    public void setCancelValidating(final boolean cancelValidating) {
        this.cancelValidating = cancelValidating;
    }

    /**
     * Fields are read in the exact order toBytes writes them: the four validity flags, then the
     * two longs, then replace and cancelValidating. An array under 22 bytes makes ByteBuffer throw
     * BufferUnderflowException partway through, after the earlier fields have already been
     * overwritten.
     */
    @Override
    public void fromBytes(final byte[] bytes) {
        final var buf = ByteBuffer.wrap(bytes);
        txValid = com.renrilin.io.Byte.toBoolean(buf.get());
        bmfValid = com.renrilin.io.Byte.toBoolean(buf.get());
        propsValid = com.renrilin.io.Byte.toBoolean(buf.get());
        pathsValid = com.renrilin.io.Byte.toBoolean(buf.get());
        lastBlockNum = buf.getLong();
        timestamp = buf.getLong();
        replace = com.renrilin.io.Byte.toBoolean(buf.get());
        cancelValidating = com.renrilin.io.Byte.toBoolean(buf.get());
    }

    @Override
    public byte[] toBytes() {
        // 22 bytes is four boolean bytes, two 8-byte longs and two more boolean bytes: 4+8+8+2.
        final var buf = ByteBuffer.allocate(22);
        buf.put(com.renrilin.io.Byte.fromBoolean(txValid));
        buf.put(com.renrilin.io.Byte.fromBoolean(bmfValid));
        buf.put(com.renrilin.io.Byte.fromBoolean(propsValid));
        buf.put(com.renrilin.io.Byte.fromBoolean(pathsValid));
        buf.putLong(lastBlockNum);
        buf.putLong(timestamp);
        buf.put(com.renrilin.io.Byte.fromBoolean(replace));
        buf.put(com.renrilin.io.Byte.fromBoolean(cancelValidating));
        return buf.array();
    }

    public long getRemoteId() {
        return 1734184293017293262L;
    }

    /**
     * Prints each of the eight fields with its name, in the same order they are serialized.
     */
    @Override
    public String toString() {
        final var buffer = new StringBuilder();
        buffer.append("ValidateManifestResultMessage[");
        buffer.append("txValid = ").append(txValid);
        buffer.append(", bmfValid = ").append(bmfValid);
        buffer.append(", propsValid = ").append(propsValid);
        buffer.append(", pathsValid = ").append(pathsValid);
        buffer.append(", lastBlockNum = ").append(lastBlockNum);
        buffer.append(", timestamp = ").append(timestamp);
        buffer.append(", replace = ").append(replace);
        buffer.append(", cancelValidating = ").append(cancelValidating);
        buffer.append("]");
        return buffer.toString();
    }
}
