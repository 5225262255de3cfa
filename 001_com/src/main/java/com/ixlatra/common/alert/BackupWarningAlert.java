package com.ixlatra.common.alert;

import java.util.Date;

/**
 * No backup has completed for longer than the warning time. The time of the last completed backup is the argument of the text.
 */
public class BackupWarningAlert extends AbstractAlert {

    private static final long serialVersionUID = -6956982397789110656L;

    public static final String GUID = BackupWarningAlert.class.getName();

    private final long lastBackupTime;

    public BackupWarningAlert(long lastBackupTime) {
        super(Long.MAX_VALUE, WARNING);
        this.lastBackupTime = lastBackupTime;
    }

    @Override
    public Object[] getHistoryMessageObjects() {
        return new Object[] { new Date(lastBackupTime) };
    }
}
