/*
 * Restore context whose final step gunzips the received temporary file into the output file
 * instead of renaming it. The temporary file is not removed here; close in the base class deletes
 * it.
 */
package com.renrilin.backup.handler.context;

import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.Control;
import com.renrilin.io.FileUtility;

import java.io.File;
import java.io.IOException;

public class CompressFirstRestoreReceiveContext extends RestoreReceiveContext {

	public CompressFirstRestoreReceiveContext(Control control, IBackupHandler backupHandler, FileVersion fileVersion, File outputFile, RestoreJob job) {
		super(control, backupHandler, fileVersion, outputFile, job);
	}

	@Override
	protected void replace(File tmpFile, File outputFile) throws IOException {
		FileUtility.gunzip(tmpFile, outputFile, getControl());
	}

}
