/*
 * Stores the stop notice as a three-element object array of completed flag, error flag and session
 * timestamp, which the getters read back by fixed index.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.message.ObjectArrayMessage;

/**
 * Notifies the restore receiver that the restore has stopped, whether it completed and whether an error occurred.
 */
public final class RestoreStoppedMessage extends ObjectArrayMessage implements IBackupTargetMessage {

    private static final long serialVersionUID = 6761991763772067555L;
    /**
     * Positions in the array built by the three-argument constructor; they must stay in the same
     * order as that array literal.
     */
    private final static int COMPLETED_INDEX = 0;
    private final static int ERROR_INDEX = 1;
    private final static int SESSION_TIMESTAMP_INDEX = 2;

    public RestoreStoppedMessage() {
    }

    /**
     * The primitives are autoboxed to Boolean, Boolean and Long, which the getters' casts expect.
     */
    public RestoreStoppedMessage(boolean completed, boolean error, long sessionTimestamp) {
        super(new Object[] { completed, error, sessionTimestamp });
    }

    public boolean isCompleted() {
        // Unboxing cast: a null element throws NullPointerException and a wrong type throws
        // ClassCastException.
        return (Boolean)super.get(COMPLETED_INDEX);
    }

    public boolean isError() {
        return (Boolean)super.get(ERROR_INDEX);
    }

    public long getSessionTimestamp() {
        return (Long)super.get(SESSION_TIMESTAMP_INDEX);
    }

    public long getRemoteId() {
        return 6761991763772067555L;
    }

}
