package com.ixlatra.service.ui.message;

import com.renrilin.backup.path.ScanStats;

/**
 * The file scan stats.
 */
public class ScanStatsMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -3559543849677138578L;

    private ScanStats scanStats;

    public ScanStatsMessage() {
    }

    public ScanStatsMessage(ScanStats scanStats) {
        this.scanStats = scanStats;
    }

    public ScanStats getScanStats() {
        return scanStats;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final ScanStatsMessage msg = (ScanStatsMessage) o;
        this.scanStats = msg.scanStats;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("scanStats=").append(scanStats);
        buffer.append(" ]");
        return buffer.toString();
    }
}
