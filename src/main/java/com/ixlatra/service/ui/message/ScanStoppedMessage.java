/*
 * Announces that a file scan ended. The parent holds the stats, which may be null, and this class
 * only supplies its own remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.path.ScanStats;

/**
 * The file scan stopped. The stats may be null.
 */
public class ScanStoppedMessage extends AbstractScanStatsMessage {

    private static final long serialVersionUID = 1941080940365877793L;

    public ScanStoppedMessage() {
    }

    public ScanStoppedMessage(ScanStats scanStats) {
        super(scanStats);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
