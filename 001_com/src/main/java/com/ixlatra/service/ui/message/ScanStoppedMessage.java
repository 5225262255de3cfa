package com.ixlatra.service.ui.message;

import com.renrilin.backup.path.ScanStats;

/**
 * The file scan stopped. The stats may be null.
 */
public class ScanStoppedMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 1941080940365877793L;

    private ScanStats scanStats;

    public ScanStoppedMessage() {
    }

    public ScanStoppedMessage(ScanStats scanStats) {
        this.scanStats = scanStats;
    }

    public ScanStats getScanStats() {
        return scanStats;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final ScanStoppedMessage msg = (ScanStoppedMessage) o;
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
