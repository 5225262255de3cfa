/*
 * Takes a snapshot of backup progress figures from a BackupStats, adds an activity flag, and
 * converts the snapshot to and from a fixed-size byte record. The constructor copies each value
 * once, so later changes to the source stats do not show up here. toBytes and fromBytes handle the
 * eleven fields in one shared order, using ByteBuffer's default big-endian encoding. Because of
 * this, those two methods and DATA_LEN must always be changed together.
 */
package com.renrilin.backup.save;

import java.nio.ByteBuffer;

public class BackupUsageStats {
    /**
     * Record size in bytes is 8+8+1+4+8+4+8+8+8+8+1 = 66, with one term per field in serialization
     * order; the double rate takes 8 bytes and each boolean takes 1.
     */
    private static final int DATA_LEN = 8 // sourceGuid
    + 8 // targetGuid
    + 1 // scanning
    + 4 // numFilesScanned
    + 8 // numBytesScanned
    + 4 // numRemainingFiles
    + 8 // numRemainingBytes
    + 8 // sessionSourceBytesCompleted
    + 8 // sessionCompletedRate
    + 8 // archiveBytes
    + 1; // backupActivity

    private long sourceGuid;
    private long targetGuid;
    private boolean scanning;
    private int numFilesScanned;
    private long numBytesScanned;
    private int numRemainingFiles;
    private long numRemainingBytes;
    private long sessionSourceBytesCompleted;
    private double sessionCompletedRate;
    private long archiveBytes;
    private boolean backupActivity;

    /**
     * Leaves every field zero or false until fromBytes overwrites them.
     */
    public BackupUsageStats() {
    }

    public BackupUsageStats(BackupStats stats, boolean backupActivity) {
        this.sourceGuid = stats.getSourceId();
        this.targetGuid = stats.getTargetId();
        this.scanning = stats.isScanning();
        this.numFilesScanned = stats.getNumFilesScanned();
        this.numBytesScanned = stats.getNumBytesScanned();
        this.numRemainingFiles = stats.getNumRemainingFilesToBackup();
        this.numRemainingBytes = stats.getNumRemainingSourceBytesAdjustedWithTodo();
        this.sessionSourceBytesCompleted = stats.getSessionSourceBytesCompleted();
        this.sessionCompletedRate = stats.getSessionCompletedRateInBytesPerSec();
        this.archiveBytes = stats.getRemoteManifestSize();
        this.backupActivity = backupActivity;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public boolean isScanning() {
        return scanning;
    }

    public int getNumFilesScanned() {
        return numFilesScanned;
    }

    public long getNumBytesScanned() {
        return numBytesScanned;
    }

    public int getNumRemainingFiles() {
        return numRemainingFiles;
    }

    public long getNumRemainingBytes() {
        return numRemainingBytes;
    }

    public long getSessionSourceBytesCompleted() {
        return sessionSourceBytesCompleted;
    }

    public double getSessionCompletedRate() {
        return sessionCompletedRate;
    }

    public long getArchiveBytes() {
        return archiveBytes;
    }

    public boolean isBackupActivity() {
        return backupActivity;
    }

    /**
     * Reads fields in exactly the order toBytes writes them. An array shorter than 66 bytes makes
     * ByteBuffer throw BufferUnderflowException partway through, and any fields read before that
     * point are already overwritten. Extra trailing bytes are ignored.
     */
    public void fromBytes(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        this.sourceGuid = buffer.getLong();
        this.targetGuid = buffer.getLong();
        // Each boolean travels as a single byte, converted through the io Byte helper on both the
        // read and the write side.
        this.scanning = com.renrilin.io.Byte.toBoolean(buffer.get());
        this.numFilesScanned = buffer.getInt();
        this.numBytesScanned = buffer.getLong();
        this.numRemainingFiles = buffer.getInt();
        this.numRemainingBytes = buffer.getLong();
        this.sessionSourceBytesCompleted = buffer.getLong();
        this.sessionCompletedRate = buffer.getDouble();
        this.archiveBytes = buffer.getLong();
        this.backupActivity = com.renrilin.io.Byte.toBoolean(buffer.get());
    }

    /**
     * Allocates exactly DATA_LEN bytes, so adding a field here without growing DATA_LEN makes the
     * put throw BufferOverflowException.
     */
    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(DATA_LEN);
        buffer.putLong(this.sourceGuid);
        buffer.putLong(this.targetGuid);
        buffer.put(com.renrilin.io.Byte.fromBoolean(this.scanning));
        buffer.putInt(this.numFilesScanned);
        buffer.putLong(this.numBytesScanned);
        buffer.putInt(this.numRemainingFiles);
        buffer.putLong(this.numRemainingBytes);
        buffer.putLong(this.sessionSourceBytesCompleted);
        buffer.putDouble(this.sessionCompletedRate);
        buffer.putLong(this.archiveBytes);
        buffer.put(com.renrilin.io.Byte.fromBoolean(this.backupActivity));
        buffer.flip();
        // array() returns the whole backing array whatever the position or limit, so the result is
        // always DATA_LEN bytes long.
        return buffer.array();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("BackupUsageStats[");
        b.append("sourceGuid = ").append(this.sourceGuid);
        b.append(", targetGuid = ").append(this.targetGuid);
        b.append(", scanning = ").append(this.scanning);
        b.append(", numFilesScanned = ").append(this.numFilesScanned);
        b.append(", numBytesScanned = ").append(this.numBytesScanned);
        b.append(", numRemainingFiles = ").append(this.numRemainingFiles);
        b.append(", numRemainingBytes = ").append(this.numRemainingBytes);
        b.append(", sessionSourceBytesCompleted = ").append(this.sessionSourceBytesCompleted);
        b.append(", sessionCompletedRate = ").append(this.sessionCompletedRate);
        b.append(", archiveBytes = ").append(this.archiveBytes);
        b.append(", backupActivity = ").append(this.backupActivity);
        b.append("]");
        return b.toString();
    }
}
