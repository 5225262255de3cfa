/*
 * Request that identifies a copy job either by job id or by a source and target guid pair. Each
 * field stays null until its setter runs, so a null field shows that the value was not given. Both
 * lookups may be set on one message.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks for a copy job, by its id or by the source and target it copies the archive of; the
 * answer is a CopyJobResponseMessage. Unset values are null.
 */
public class CopyJobRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 4441827488046844142L;

    /**
     * Boxed Long fields let null mean unset; the setters take primitive longs, which autobox, so
     * once set a field cannot be cleared back to null through them.
     */
    private Long jobId;
    private Long sourceGuid;
    private Long targetGuid;

    public CopyJobRequestMessage() {
    }

    public Long getJobId() {
        return jobId;
    }

    public Long getSourceGuid() {
        return sourceGuid;
    }

    public Long getTargetGuid() {
        return targetGuid;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    /**
     * Sets source and target together, so this method never leaves the pair half filled.
     */
    public void setSource(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    @Override
    public void fromObject(Object o) {
        final CopyJobRequestMessage msg = (CopyJobRequestMessage) o;
        this.jobId = msg.jobId;
        this.sourceGuid = msg.sourceGuid;
        this.targetGuid = msg.targetGuid;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("jobId=").append(jobId);
        buffer.append(", sourceGuid=").append(sourceGuid);
        buffer.append(", targetGuid=").append(targetGuid);
        buffer.append(" ]");
        return buffer.toString();
    }
}
