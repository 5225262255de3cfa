package com.renrilin.backup;

public class BackupTarget extends BackupEntity {
}
