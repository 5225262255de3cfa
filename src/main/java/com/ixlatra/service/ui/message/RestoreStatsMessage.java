/*
 * Sends the current stats of a restore to the client as one RestoreStats object. fromObject lets
 * the parent copy its own state before taking the stats. toString appends the stats after the
 * parent's text.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreStats;

/**
 * The stats of a restore.
 */
public class RestoreStatsMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 1115263643998690411L;

    private RestoreStats restoreStats;

    public RestoreStatsMessage() {
    }

    public RestoreStatsMessage(RestoreStats restoreStats) {
        this.restoreStats = restoreStats;
    }

    public RestoreStats getRestoreStats() {
        return restoreStats;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final RestoreStatsMessage msg = (RestoreStatsMessage) o;
        // Keeps the other message's stats object itself, so both messages refer to the same
        // instance.
        this.restoreStats = msg.restoreStats;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("restoreStats=").append(restoreStats);
        buffer.append(" ]");
        return buffer.toString();
    }
}
