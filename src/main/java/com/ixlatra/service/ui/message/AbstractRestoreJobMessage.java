/*
 * Wraps one restore job and a role flag for the restore started and stopped messages; the source
 * and target ids are not stored but read from the job on each call. fromObject copies both fields
 * after the parent's copy, and toString joins the parent's text, the flag, the job and whatever
 * fieldsToString adds.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;

/**
 * Base of the messages about one restore job (started, stopped). target tells whether this computer
 * is the target of the backup the files are restored from. Each subclass keeps its own
 * serialVersionUID and remote id.
 */
public abstract class AbstractRestoreJobMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 2280155120473392468L;

    private RestoreJob restoreJob;
    private boolean target;

    protected AbstractRestoreJobMessage() {
    }

    protected AbstractRestoreJobMessage(RestoreJob restoreJob, boolean target) {
        this.restoreJob = restoreJob;
        this.target = target;
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }

    public boolean isTarget() {
        return target;
    }

    /**
     * Throws NullPointerException when the job is null, as after the no-argument constructor with
     * no fromObject call.
     */
    public long getSourceId() {
        return restoreJob.getSourceId();
    }

    public long getTargetId() {
        return restoreJob.getTargetId();
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final AbstractRestoreJobMessage msg = (AbstractRestoreJobMessage) o;
        this.restoreJob = msg.restoreJob;
        this.target = msg.target;
    }

    /**
     * @return the subclass's own fields for toString, each starting with ", "
     */
    protected String fieldsToString() {
        // Empty by default, so toString ends right after the job; an override returning ", x=1"
        // yields "...restoreJob=..., x=1 ]".
        return "";
    }

    @Override
    public String toString() {
        return super.toString() + "[ target=" + target + ", restoreJob=" + restoreJob + fieldsToString() + " ]";
    }
}
