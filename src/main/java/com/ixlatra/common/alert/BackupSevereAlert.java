/*
 * Severe overdue-backup alert; the base gives it the class name as guid, which matches GUID, and
 * uses the passed last backup time as the text argument.
 */
package com.ixlatra.common.alert;

/**
 * No backup has completed for longer than the severe time. The time of the last completed backup is the argument of the text.
 */
public class BackupSevereAlert extends AbstractBackupOverdueAlert {

    private static final long serialVersionUID = -6392654325316164707L;

    public static final String GUID = BackupSevereAlert.class.getName();

    public BackupSevereAlert(long lastBackupTime) {
        super(lastBackupTime);
    }
}
