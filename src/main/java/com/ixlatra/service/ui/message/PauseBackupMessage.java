/*
 * Asks the service to pause backup for the computer identified by guid until resumeTime. Both
 * values are plain longs that are set together. The no-argument constructor leaves them at 0, and
 * fromObject copies both from another instance.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Pauses the backup of the computer until the resume time.
 */
public class PauseBackupMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -74437844147146855L;

    private long guid;
    private long resumeTime;

    public PauseBackupMessage() {
    }

    public PauseBackupMessage(long guid, long resumeTime) {
        this.guid = guid;
        // The value is passed through unchecked, so a zero time or one already past is not
        // rejected here.
        this.resumeTime = resumeTime;
    }

    public long getResumeTime() {
        return resumeTime;
    }

    @Override
    public void fromObject(Object o) {
        final PauseBackupMessage msg = (PauseBackupMessage) o;
        this.guid = msg.guid;
        this.resumeTime = msg.resumeTime;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("guid=").append(guid);
        buffer.append(", resumeTime=").append(resumeTime);
        buffer.append(" ]");
        return buffer.toString();
    }
}
