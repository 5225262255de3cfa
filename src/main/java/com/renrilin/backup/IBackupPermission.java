/*
 * Backup permission names, each built on the ALL prefix, e.g. "admin.backup.realtime".
 */
package com.renrilin.backup;

public interface IBackupPermission {
    String ALL = "admin.backup";
    String REALTIME = ALL + ".realtime";
    String BACKUP = ALL + ".any";
    String HOSTED = ALL + ".hosted";
}
