/*
 * Reports the progress of a file scan. The parent holds the stats, and this class adds only its
 * own remote id to tell it apart.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.path.ScanStats;

/**
 * The file scan stats.
 */
public class ScanStatsMessage extends AbstractScanStatsMessage {

    private static final long serialVersionUID = -3559543849677138578L;

    public ScanStatsMessage() {
    }

    public ScanStatsMessage(ScanStats scanStats) {
        super(scanStats);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
