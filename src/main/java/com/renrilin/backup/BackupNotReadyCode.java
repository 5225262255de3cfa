/*
 * The reasons a backup entity cannot back up right now, with a lookup from a wire ordinal that
 * returns null for out-of-range values instead of throwing.
 */
package com.renrilin.backup;

/**
 * Why a backup entity cannot back up right now. The ordinal goes over the wire (see
 * ABackupReadyMessage), so new constants go at the end.
 */
public enum BackupNotReadyCode {
    NOT_AVAILABLE,
    DISABLED,
    BUSY,
    PAUSED,
    EXCEPTION,
    LICENSE_LIMIT_REACHED,
    MANIFEST_NOT_INITIALIZED,
    MANIFEST_MIGRATION_NEEDED,
    MANIFEST_MAINTENANCE,
    MANIFEST_MOVED;

    /**
     * Cached once because values() returns a new array on every call.
     */
    private static final BackupNotReadyCode[] VALUES = values();

    /**
     * @return the constant with this ordinal, or null when the ordinal is out of range
     */
    public static BackupNotReadyCode fromOrdinal(int ordinal) {
        if (ordinal < 0 || ordinal >= VALUES.length) {
            return null;
        }
        return VALUES[ordinal];
    }
}
