/*
 * Handler id 1 variant of BackupHandler128 that reports no compression, uses blocks four times the
 * parent's size, refuses analysis, and restores through a context that gunzips the received data
 * into the output file.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.handler.context.CompressFirstRestoreReceiveContext;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;

import java.io.File;

public class CompressFirstBackupHandler128 extends BackupHandler128 {

	public CompressFirstBackupHandler128() {
	}

	@Override
	public short getHandlerId() {
		return 1;
	}

	@Override
	public boolean isCompressed() {
		return false;
	}

	@Override
	public int getBlockSize() {
		return super.getBlockSize() * 4;
	}

	@Override
	protected void setAnalyzeContext(File sourceFile) {
		// Any analyze path that reaches this throws, so files must not be analyzed under this
		// handler.
		throw new UnsupportedOperationException("CompressFirstBackupHandler128 is NOT support for analyze!");
	}

	@Override
	protected void setRestoreReceiveContext(FileVersion fileVersion, File outputFile, RestoreJob ins) {
		context = new CompressFirstRestoreReceiveContext(control, this, fileVersion, outputFile, ins);
	}

}
