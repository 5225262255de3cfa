package com.ixlatra.service.ui.message;

import com.renrilin.backup.path.ScanStats;

/**
 * The file scan started. The stats may be null.
 */
public class ScanStartedMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -4154005813000839217L;

    private ScanStats scanStats;

    public ScanStartedMessage() {
    }

    public ScanStartedMessage(ScanStats scanStats) {
        this.scanStats = scanStats;
    }

    public ScanStats getScanStats() {
        return scanStats;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final ScanStartedMessage msg = (ScanStartedMessage) o;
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
