/*
 * A source message holding one boolean in BooleanMessage that isRequired reads back; getRemoteId
 * returns the serialVersionUID constant.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.messaging.message.BooleanMessage;

/**
 * If true, maintain archive should be called on the target.
 */
public final class MaintainArchiveMessage extends BooleanMessage implements IBackupSourceMessage {
    private static final long serialVersionUID = 2195643505465632253L;

    public MaintainArchiveMessage() {

    }

    public MaintainArchiveMessage(boolean required) {
        super(required);
    }

    /**
     * Returns the flag given to the one-argument constructor, or whatever BooleanMessage holds
     * when the no-argument constructor was used.
     */
    public boolean isRequired() {
        return super.getValue();
    }

    public long getRemoteId() {
        return 2195643505465632253L;
    }

}
