package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.LongMessage;

/**
 * Message from the source asking the target to look up related paths for the given source id.
 */
public class GetRelatedPathsMessage extends LongMessage implements IBackupSourceMessage, IPriorityMessage {
    private static final long serialVersionUID = -8930516746677083604L;

    public GetRelatedPathsMessage() {
    }

    public GetRelatedPathsMessage(long sourceId) {
        super(sourceId);
    }

    /**
     * The source id is stored as the LongMessage value, so this equals getValue().
     */
    public long getSourceId() {
        return super.getValue();
    }

    /**
     * Same value as serialVersionUID.
     */
    public long getRemoteId() {
        return -8930516746677083604L;
    }
}
