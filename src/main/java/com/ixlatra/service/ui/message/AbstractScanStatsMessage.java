/*
 * Carries one scan stats object, possibly null, for the scan messages: the constructor sets it,
 * fromObject copies it from another instance after the parent's copy, and toString appends it
 * after the parent's text.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.path.ScanStats;

/**
 * Base of the messages that carry the file scan stats (scan started, stats, stopped). The stats may
 * be null. Each subclass keeps its own serialVersionUID and remote id.
 */
public abstract class AbstractScanStatsMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 3861127740593415268L;

    private ScanStats scanStats;

    protected AbstractScanStatsMessage() {
    }

    protected AbstractScanStatsMessage(ScanStats scanStats) {
        this.scanStats = scanStats;
    }

    public ScanStats getScanStats() {
        return scanStats;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // The cast fails with ClassCastException for any other message type; a null scanStats is
        // copied as is and prints as "null".
        final AbstractScanStatsMessage msg = (AbstractScanStatsMessage) o;
        this.scanStats = msg.scanStats;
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
