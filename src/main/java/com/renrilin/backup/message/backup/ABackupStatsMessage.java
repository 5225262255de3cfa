/*
 * Adapts a BackupStats object to the byte-payload contract of ABackupMessage, with toBytes and
 * fromBytes as the two directions of one round trip through Serializer. Neither direction throws:
 * a failure is logged as a warning and yields an empty payload or null stats.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.io.Serializer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the messages carrying the backup stats of one side to the other. The payload is the
 * serialized stats object.
 */
public abstract class ABackupStatsMessage extends ABackupMessage {

    private static final long serialVersionUID = -6322196066040773340L;
    private static final Logger log = Logger.getLogger(ABackupStatsMessage.class.getName());

    /**
     * Null after the no-argument constructor until fromBytes runs, and null after a failed or
     * empty read, so callers of getBackupStats must handle null.
     */
    private BackupStats backupStats;

    public ABackupStatsMessage() {
        super();
    }

    public ABackupStatsMessage(BackupStats backupStats) {
        this.backupStats = backupStats;
    }

    public BackupStats getBackupStats() {
        return backupStats;
    }

    @Override
    public byte[] toBytes() {
        try {
            return Serializer.serialize(backupStats);
        }
        catch (Exception e) {
            log.log(Level.WARNING, "Unable to serialize backup stats! " + e, e);
            // An empty array is what fromBytes turns back into null stats, so a failed write
            // reaches the other side as "no stats" rather than as an error.
            return new byte[0];
        }
    }

    @Override
    public void fromBytes(byte[] bytes) {
        try {
            // Both a null array and a zero-length one give null stats without calling the
            // deserializer.
            backupStats = bytes != null && bytes.length > 0 ? (BackupStats) Serializer.unserialize(bytes) : null;
        }
        catch (Exception e) {
            log.log(Level.WARNING, "Unable to read backup stats! " + e, e);
            backupStats = null;
        }
    }

    @Override
    public String toString() {
        // Appended without a separator; null stats print as "null".
        return super.toString() + backupStats;
    }
}
