/*
 * Announces that a file scan began. The parent holds the stats, which may be null, and this class
 * adds only its own remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.path.ScanStats;

/**
 * The file scan started. The stats may be null.
 */
public class ScanStartedMessage extends AbstractScanStatsMessage {

    private static final long serialVersionUID = -4154005813000839217L;

    public ScanStartedMessage() {
    }

    public ScanStartedMessage(ScanStats scanStats) {
        super(scanStats);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
