package com.renrilin.backup;

public abstract class BackupManager extends TargetBackupManager {
}
