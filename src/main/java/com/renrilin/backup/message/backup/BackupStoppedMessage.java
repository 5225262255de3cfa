/*
 * Source-side message carrying the reason a backup stopped, encoded as the 4-byte ordinal of a
 * BackupStopCode.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupSourceMessage;

import java.nio.ByteBuffer;

public final class BackupStoppedMessage extends ABackupMessage implements IBackupSourceMessage {

    private static final long serialVersionUID = -2653698742525123897L;

    private BackupStopCode stopReasonCode;

    public BackupStoppedMessage() {
    }

    public BackupStoppedMessage(final BackupStopCode stopReasonCode) {
        this.stopReasonCode = stopReasonCode;
    }

    public BackupStopCode getStopReasonCode() {
        return this.stopReasonCode;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Decodes by ordinal, so the enum's declaration order is part of the byte format, and an
     * out-of-range value throws ArrayIndexOutOfBoundsException.
     */
    public void fromBytes(final byte[] bytes) {
        final ByteBuffer buf = ByteBuffer.wrap(bytes);
        final int ordinal = buf.getInt();
        this.stopReasonCode = BackupStopCode.values()[ordinal];
    }

    /**
     * flip() has no effect on array(), which returns the whole 4-byte backing array.
     */
    public byte[] toBytes() {
        final ByteBuffer buf = ByteBuffer.allocate(4);
        buf.putInt(this.stopReasonCode.ordinal());
        buf.flip();
        return buf.array();
    }
}
