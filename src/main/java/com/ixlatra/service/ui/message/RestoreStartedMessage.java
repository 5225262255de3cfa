/*
 * Announces that a restore began and passes the job and a target flag to the parent, which holds
 * them. The one-argument constructor is a shortcut that sets target to true, and the two-argument
 * constructor lets the sender choose.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;

/**
 * A restore started. target tells whether this computer is the target of the backup the files are
 * restored from.
 */
public class RestoreStartedMessage extends AbstractRestoreJobMessage {

    private static final long serialVersionUID = -8804134973970967211L;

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
        super(restoreJob, target);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
