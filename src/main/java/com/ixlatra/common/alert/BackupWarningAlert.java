/*
 * Warning-level overdue-backup alert; its guid is its own class name, equal to GUID, so it differs
 * from the severe alert's guid.
 */
package com.ixlatra.common.alert;

/**
 * No backup has completed for longer than the warning time. The time of the last completed backup is the argument of the text.
 */
public class BackupWarningAlert extends AbstractBackupOverdueAlert {

    private static final long serialVersionUID = -6956982397789110656L;

    public static final String GUID = BackupWarningAlert.class.getName();

    public BackupWarningAlert(long lastBackupTime) {
        super(lastBackupTime);
    }
}
