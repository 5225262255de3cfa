/*
 * Immutable, serializable snapshot of the system-wide backup pause and busy state; both fields are
 * fixed at construction and only read afterwards.
 */
package com.ixlatra.service.backup;

import java.io.Serializable;
import java.util.Date;

/**
 * System-wide backup state sent to the UI: until when the whole system is paused (0 when it is not) and whether the
 * computer is too busy for backup to run.
 */
public class BackupStatsSummary implements Serializable {
    private static final long serialVersionUID = -1502431987431137420L;

    private final long resumeSystemTime;
    private final boolean systemBusy;

    public BackupStatsSummary(long resumeSystemTime, boolean systemBusy) {
        this.resumeSystemTime = resumeSystemTime;
        this.systemBusy = systemBusy;
    }

    public long getResumeSystemTime() {
        return resumeSystemTime;
    }

    public boolean isSystemBusy() {
        return systemBusy;
    }

    @Override
    public String toString() {
        // A time of 0 or less prints as "0" rather than as a date, matching the class rule that 0
        // means no system-wide pause.
        return "BackupStatsSummary[resumeSystemTime=" + (resumeSystemTime > 0 ? new Date(resumeSystemTime) : "0")
                + ", systemBusy=" + systemBusy + "]";
    }
}
