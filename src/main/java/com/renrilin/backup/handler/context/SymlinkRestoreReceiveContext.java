/*
 * Restores a symbolic link whose received data is the link target as UTF-8 text. On Windows both
 * overridden steps fall back to the base class, so the text is placed as an ordinary file;
 * elsewhere existence is checked with PosixFileCommands.symlinkExists and replace creates a link
 * at the output path pointing to that target.
 */
package com.renrilin.backup.handler.context;

import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.Control;
import com.renrilin.io.FileUtility;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.IOException;

public class SymlinkRestoreReceiveContext extends RestoreReceiveContext {

	public SymlinkRestoreReceiveContext(Control control, IBackupHandler backupHandler, FileVersion fileVersion, File outputFile, RestoreJob restoreJob) {
		super(control, backupHandler, fileVersion, outputFile, restoreJob);
	}

	@Override
	protected boolean outputFileExists(File outputFile) {
		if (SystemProperties.isOs(Os.Windows)) {
			return super.outputFileExists(outputFile);
		}
		return PosixFileCommands.symlinkExists(outputFile);
	}

	@Override
	protected void replace(File tmpFile, File outputFile) throws IOException {
		if (SystemProperties.isOs(Os.Windows)) {
			super.replace(tmpFile, outputFile);
		}
		else {
			byte[] bytes = FileUtility.readBytes(tmpFile.getAbsolutePath());
			String actualFile = Utf8.newString(bytes);
			// The temporary file is left for close to delete.
			PosixFileCommands.symlink(actualFile, outputFile.getPath());
		}
	}

}
