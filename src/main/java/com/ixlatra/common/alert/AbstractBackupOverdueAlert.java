/*
 * Base of the overdue-backup alerts: stores the last completed backup time in milliseconds and
 * gives it as a Date argument for the text. Every instance never expires and carries the WARNING
 * flag.
 */
package com.ixlatra.common.alert;

import java.util.Date;

/**
 * Base of the alerts that no backup has completed for longer than a set time (warning, severe). The
 * time of the last completed backup is the argument of the text. Each subclass keeps its own
 * serialVersionUID and GUID.
 */
public abstract class AbstractBackupOverdueAlert extends AbstractAlert {

    private static final long serialVersionUID = 8023460119374853471L;

    private final long lastBackupTime;

    protected AbstractBackupOverdueAlert(long lastBackupTime) {
        super(Long.MAX_VALUE, WARNING);
        this.lastBackupTime = lastBackupTime;
    }

    @Override
    public Object[] getHistoryMessageObjects() {
        return new Object[] { new Date(lastBackupTime) };
    }
}
