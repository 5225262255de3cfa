package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;

/**
 * A restore stopped (completed or not, see the job). target tells whether this computer is the
 * target of the backup the files are restored from.
 */
public class RestoreStoppedMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -869676774127274263L;

    private RestoreJob restoreJob;
    private boolean target;
    private RestoreStats restoreStats;

    public RestoreStoppedMessage() {
    }

    /**
     * Restores are run by the target of the backup (the computer that holds the archive), so this
     * computer is the target.
     */
    public RestoreStoppedMessage(RestoreJob restoreJob, RestoreStats restoreStats) {
        this(restoreJob, restoreStats, true);
    }

    public RestoreStoppedMessage(RestoreJob restoreJob, RestoreStats restoreStats, boolean target) {
        this.restoreJob = restoreJob;
        this.restoreStats = restoreStats;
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

    /**
     * The stats at the end, or null.
     */
    public RestoreStats getRestoreStats() {
        return restoreStats;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final RestoreStoppedMessage msg = (RestoreStoppedMessage) o;
        this.restoreJob = msg.restoreJob;
        this.target = msg.target;
        this.restoreStats = msg.restoreStats;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ target=" + target + ", restoreJob=" + restoreJob + ", restoreStats=" + restoreStats + " ]";
    }
}
