/*
 * Returns a list of restore jobs to the client. fromObject lets the parent copy its own state and
 * then takes the list. toString appends the list after the parent's text.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;

import java.util.List;

/**
 * The restore jobs.
 */
public class RestoreJobsResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -8982628755868543846L;

    private List<RestoreJob> jobs;

    public RestoreJobsResponseMessage() {
    }

    public RestoreJobsResponseMessage(List<RestoreJob> jobs) {
        this.jobs = jobs;
    }

    public List<RestoreJob> getJobs() {
        return jobs;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final RestoreJobsResponseMessage msg = (RestoreJobsResponseMessage) o;
        // The list reference is shared rather than copied, so a later change to the list is seen
        // through both messages.
        this.jobs = msg.jobs;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("jobs=").append(jobs);
        buffer.append(" ]");
        return buffer.toString();
    }
}
