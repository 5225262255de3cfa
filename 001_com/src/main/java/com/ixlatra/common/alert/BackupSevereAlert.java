package com.ixlatra.common.alert;

import java.util.Date;

/**
 * No backup has completed for longer than the severe time. The time of the last completed backup is the argument of the text.
 */
public class BackupSevereAlert extends AbstractAlert {

    private static final long serialVersionUID = -6392654325316164707L;

    public static final String GUID = BackupSevereAlert.class.getName();

    private final long lastBackupTime;

    public BackupSevereAlert(long lastBackupTime) {
        super(Long.MAX_VALUE, WARNING);
        this.lastBackupTime = lastBackupTime;
    }

    @Override
    public Object[] getHistoryMessageObjects() {
        return new Object[] { new Date(lastBackupTime) };
    }
}
