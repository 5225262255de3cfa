/*
 * Asks the service to move a source's manifest copy job to a new destination folder, and carries
 * the job and the destination path as given. The constructor sets both, fromObject copies both
 * from another instance, and toString prints both after the parent's text.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.SourceManifestCopyJob;
import com.renrilin.messaging.message.RequestMessage;

/**
 * Moves the manifest of a source's archive (the job) to a new destination folder; the answers are
 * CopyJobResponseMessages.
 */
public class MoveJobRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 838643417832489934L;

    private SourceManifestCopyJob job;
    private String destination;

    public MoveJobRequestMessage() {
    }

    public MoveJobRequestMessage(SourceManifestCopyJob job, String destination) {
        this.job = job;
        // Neither value is checked here, so a null job or a null destination reaches the receiver
        // unchanged.
        this.destination = destination;
    }

    public SourceManifestCopyJob getJob() {
        return job;
    }

    public String getDestination() {
        return destination;
    }

    @Override
    public void fromObject(Object o) {
        final MoveJobRequestMessage msg = (MoveJobRequestMessage) o;
        // The job reference is shared with the other message, not copied.
        this.job = msg.job;
        this.destination = msg.destination;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("job=").append(job);
        buffer.append(", destination=").append(destination);
        buffer.append(" ]");
        return buffer.toString();
    }
}
