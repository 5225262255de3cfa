/*
 * Request carrying one restore job: the constructor sets it, fromObject copies the reference from
 * another instance with no parent call, and toString appends the job after RequestMessage's text.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.messaging.message.RequestMessage;

/**
 * Queues a restore job; the answer is an AddRestoreResponseMessage.
 */
public class AddRestoreMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -7760082163469103703L;

    private RestoreJob restoreJob;

    /**
     * The job is null after this constructor until fromObject fills it.
     */
    public AddRestoreMessage() {
    }

    public AddRestoreMessage(RestoreJob restoreJob) {
        this.restoreJob = restoreJob;
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }

    @Override
    public void fromObject(Object o) {
        final AddRestoreMessage msg = (AddRestoreMessage) o;
        // Only the reference is copied, so both messages share one job object.
        this.restoreJob = msg.restoreJob;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("restoreJob=").append(restoreJob);
        buffer.append(" ]");
        return buffer.toString();
    }
}
