/*
 * Announces that a restore ended and adds the final stats to the job and target flag that the
 * parent holds. The two-argument constructor sets target to true. fromObject copies the parent's
 * state before the stats, and fieldsToString returns the stats as text.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;

/**
 * A restore stopped (completed or not, see the job). target tells whether this computer is the
 * target of the backup the files are restored from.
 */
public class RestoreStoppedMessage extends AbstractRestoreJobMessage {

    private static final long serialVersionUID = -869676774127274263L;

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
        super(restoreJob, target);
        // The stats are stored unchecked, so a null passes through, as the getter's note allows.
        this.restoreStats = restoreStats;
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
        this.restoreStats = msg.restoreStats;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    protected String fieldsToString() {
        // String concatenation turns a null stats value into the text null, so this does not throw
        // when the stats are absent.
        return ", restoreStats=" + restoreStats;
    }
}
