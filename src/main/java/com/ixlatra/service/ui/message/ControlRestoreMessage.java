/*
 * Request that names a restore job by id together with one of three actions to take on it; both
 * values are plain fields that fromObject copies over.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Starts, stops or removes the restore job.
 */
public class ControlRestoreMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 1566077707157376727L;

    /**
     * The action the receiver applies to the restore job; a message built with the no-arg
     * constructor has a null action and restoreId 0.
     */
    public enum Action {
        START, STOP, REMOVE
    }

    private long restoreId;
    private Action action;

    public ControlRestoreMessage() {
    }

    public ControlRestoreMessage(long restoreId, Action action) {
        this.restoreId = restoreId;
        this.action = action;
    }

    public long getRestoreId() {
        return restoreId;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public void fromObject(Object o) {
        // Nothing is delegated to a super fromObject here; only the two fields are copied.
        final ControlRestoreMessage msg = (ControlRestoreMessage) o;
        this.restoreId = msg.restoreId;
        this.action = msg.action;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ restoreId=" + restoreId + ", action=" + action + " ]";
    }
}
