/*
 * Request that holds one target id, set by the constructor or copied by fromObject, to pick which
 * backups' stats are wanted.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks for the backup stats of the backups to the target (0 for all inbound backups); the answer
 * is one BackupStatsMessage per backup.
 */
public class GetBackupStatsMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 319850041047915690L;

    /**
     * Primitive, so a message built with the no-arg constructor asks with 0, the all-inbound
     * value.
     */
    private long targetId;

    public GetBackupStatsMessage() {
    }

    public GetBackupStatsMessage(long targetId) {
        this.targetId = targetId;
    }

    public long getTargetId() {
        return targetId;
    }

    @Override
    public void fromObject(Object o) {
        final GetBackupStatsMessage msg = (GetBackupStatsMessage) o;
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
        buffer.append("targetId=").append(targetId);
        buffer.append(" ]");
        return buffer.toString();
    }
}
