/*
 * Response carrying one summary object: the constructor sets it, fromObject copies it after the
 * parent's state, and toString appends it; the remote id is the serialVersionUID.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.backup.BackupStatsSummary;

/**
 * The summary of the backup stats of this computer.
 */
public class BackupStatsSummaryMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -5386922310800487173L;

    private BackupStatsSummary stats;

    /**
     * Leaves stats null until fromObject copies a summary in.
     */
    public BackupStatsSummaryMessage() {
    }

    public BackupStatsSummaryMessage(BackupStatsSummary stats) {
        this.stats = stats;
    }

    public BackupStatsSummary getStats() {
        return stats;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // Throws ClassCastException for other types; the summary is shared by reference.
        final BackupStatsSummaryMessage msg = (BackupStatsSummaryMessage) o;
        this.stats = msg.stats;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("stats=").append(stats);
        buffer.append(" ]");
        return buffer.toString();
    }
}
