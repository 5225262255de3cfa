/*
 * Handler id 3 variant of BackupHandler128 that changes only the restore step, using
 * SymlinkRestoreReceiveContext, which on non-Windows systems recreates a symbolic link from the
 * received target.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.handler.context.SymlinkRestoreReceiveContext;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;

import java.io.File;

public class SymlinkBackupHandler128 extends BackupHandler128 {

	public SymlinkBackupHandler128() {
	}

	@Override
	public short getHandlerId() {
		return 3;
	}

	@Override
	protected void setRestoreReceiveContext(FileVersion fileVersion, File outputFile, RestoreJob job) {
		context = new SymlinkRestoreReceiveContext(control, this, fileVersion, outputFile, job);
	}

}
