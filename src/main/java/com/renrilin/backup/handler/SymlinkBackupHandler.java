/*
 * Handler id 6 variant of BackupHandler that changes only the restore step, using
 * SymlinkRestoreReceiveContext, which on non-Windows systems recreates a symbolic link from the
 * received target.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.handler.context.SymlinkRestoreReceiveContext;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;

import java.io.File;

public class SymlinkBackupHandler extends BackupHandler {

	public SymlinkBackupHandler() {
	}

	@Override
	public short getHandlerId() {
		return 6;
	}

	@Override
	protected void setRestoreReceiveContext(FileVersion fileVersion, File outputFile, RestoreJob job) {
		context = new SymlinkRestoreReceiveContext(control, this, fileVersion, outputFile, job);
	}

}
