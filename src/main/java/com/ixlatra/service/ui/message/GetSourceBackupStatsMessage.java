/*
 * Carries one source id from a UI client to the service as a request for backup stats, where 0
 * asks for all sources. The no-argument constructor leaves the id at 0, and fromObject copies the
 * id from another instance of this class.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks for the backup stats of the source (0 for all sources); the answer is one
 * SourceBackupStatsMessage per backup.
 */
public class GetSourceBackupStatsMessage extends RequestMessage implements IServiceMessage {

    /**
     * The same constant is the serialization version and the id getRemoteId returns, so changing
     * it changes both.
     */
    private static final long serialVersionUID = -5745276784008414401L;

    private long sourceId;

    public GetSourceBackupStatsMessage() {
    }

    public GetSourceBackupStatsMessage(long sourceId) {
        this.sourceId = sourceId;
    }

    public long getSourceId() {
        return sourceId;
    }

    @Override
    public void fromObject(Object o) {
        final GetSourceBackupStatsMessage msg = (GetSourceBackupStatsMessage) o;
        this.sourceId = msg.sourceId;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("sourceId=").append(sourceId);
        buffer.append(" ]");
        return buffer.toString();
    }
}
