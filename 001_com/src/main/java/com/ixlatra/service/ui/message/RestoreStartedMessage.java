package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;

/**
 * A restore started. target tells whether this computer is the target of the backup the files are
 * restored from.
 */
public class RestoreStartedMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -8804134973970967211L;

    private RestoreJob restoreJob;
    private boolean target;

    public RestoreStartedMessage() {
    }

    /**
     * Restores are run by the target of the backup (the computer that holds the archive), so this
     * computer is the target.
     */
    public RestoreStartedMessage(RestoreJob restoreJob) {
        this(restoreJob, true);
    }

    public RestoreStartedMessage(RestoreJob restoreJob, boolean target) {
        this.restoreJob = restoreJob;
        this.target = target;
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }

    public boolean isTarget() {
        return target;
    }

    public long getSourceId() {
        return restoreJob.getSourceId();
    }

    public long getTargetId() {
        return restoreJob.getTargetId();
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final RestoreStartedMessage msg = (RestoreStartedMessage) o;
        this.restoreJob = msg.restoreJob;
        this.target = msg.target;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ target=" + target + ", restoreJob=" + restoreJob + " ]";
    }
}
