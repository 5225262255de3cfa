/*
 * Request holding a source id and a target id that pick which restores' stats are wanted; both are
 * set together by the constructor or copied by fromObject.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks for the stats of the restores from the target to the source; the answer is a
 * RestoreStatsMessage.
 */
public class GetRestoreStatsMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 7911431479121826967L;

    /**
     * Both ids are primitives, so the no-arg constructor leaves them at 0.
     */
    private long sourceId;
    private long targetId;

    public GetRestoreStatsMessage() {
    }

    public GetRestoreStatsMessage(long sourceId, long targetId) {
        this.sourceId = sourceId;
        this.targetId = targetId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    @Override
    public void fromObject(Object o) {
        final GetRestoreStatsMessage msg = (GetRestoreStatsMessage) o;
        // Copies the two ids only; nothing of the base class is copied here.
        this.sourceId = msg.sourceId;
        this.targetId = msg.targetId;
    }

    @Override
    public long getRemoteId() {
        // The serialVersionUID serves as the remote id.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("sourceId=").append(sourceId);
        buffer.append(", targetId=").append(targetId);
        buffer.append(" ]");
        return buffer.toString();
    }
}
