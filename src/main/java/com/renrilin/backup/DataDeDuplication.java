/*
 * Chooses how thoroughly a backup searches the archive for blocks it already stores.
 */
package com.renrilin.backup;

/**
 * How hard the backup looks for blocks the archive already holds: AUTOMATIC picks by destination,
 * FULL always searches, MINIMAL only matches whole blocks at their old positions.
 */
public enum DataDeDuplication {
    AUTOMATIC, FULL, MINIMAL
}
