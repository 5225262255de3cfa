/*
 * Request carrying only the id of the copy job to cancel, or to remove when it has finished.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Cancels (or removes once done) the copy job.
 */
public class CopyJobCancelRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 9028636659878805926L;

    /**
     * Primitive, so a message made with the no-arg constructor carries job id 0 rather than null.
     */
    private long jobId;

    public CopyJobCancelRequestMessage() {
    }

    public CopyJobCancelRequestMessage(long jobId) {
        this.jobId = jobId;
    }

    public long getJobId() {
        return jobId;
    }

    @Override
    public void fromObject(Object o) {
        final CopyJobCancelRequestMessage msg = (CopyJobCancelRequestMessage) o;
        this.jobId = msg.jobId;
    }

    @Override
    public long getRemoteId() {
        // Returns the serialVersionUID, so that constant also serves as this message's remote id.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("jobId=").append(jobId);
        buffer.append(" ]");
        return buffer.toString();
    }
}
