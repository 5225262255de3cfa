/*
 * Receives one restored file into a uniquely named temporary file exposed through getFileChannel;
 * finishRestore then checks the checksum and puts the data at the output path, and close deletes
 * any temporary file left. Calls go construct, init, write, finishRestore, close. An existing
 * output is first renamed aside to an originalN. name; if placing the data fails, it goes to a
 * restore.-prefixed name and the RestoreResult records the problem. Directories skip all file
 * handling.
 */
package com.renrilin.backup.handler.context;

import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.FileHandle;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.UniqueId;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RestoreReceiveContext extends Context {
	private static final Logger log = Logger.getLogger(RestoreReceiveContext.class.getName());

	private static final String RESTORE_TMP = ".cprestoretmp";
	private static final String ORIGINAL = "original";
	private static final String RESTORE = "restore.";
	private static final String FAILED = "restore." + "failed-checksum.";

	private final IBackupHandler backupHandler;
	private final FileVersion fileVersion;
	/**
	 * Not final: finishRestore redirects it to a failed-checksum or restore.-prefixed name.
	 */
	private File outputFile;
	private File tmpFile;
	private FileHandle fileHandle;
	private final RestoreJob restoreJob;

	private boolean parentLocked;

	public RestoreReceiveContext(Control control, IBackupHandler backupHandler, FileVersion fileVersion, File outputFile, RestoreJob job) {
		super(control);
		this.backupHandler = backupHandler;
		this.fileVersion = fileVersion;
		this.outputFile = outputFile;
		this.tmpFile = getTempFile(outputFile);
		this.restoreJob = job;
	}

	/**
	 * Puts the temporary file in the output's own directory, e.g. /data/a.txt gives
	 * /data/.cprestoretmp plus a unique id, so the later rename stays within one directory; a name
	 * with no parent uses java.io.tmpdir.
	 */
	private File getTempFile(File outputFile) {
		File parent = outputFile.getParentFile();
		String dir;
		if (parent != null) {
			dir = parent.getAbsolutePath();
		}
		else {
			dir = SystemProperties.getOptional("java.io.tmpdir");
		}
		return new File(dir + "/" + RESTORE_TMP + UniqueId.generateId());
	}

	@Override
	public void init() throws IOException {
		if (!fileVersion.isDirectory()) {
			setFileHandle(tmpFile);
		}
	}

	public FileVersion getFileVersion() {
		return fileVersion;
	}

	protected final void setFileHandle(File file) throws IOException {
		if (!file.isDirectory()) {
			fileHandle = FileHandle.getFileHandle(file, true);
		}
	}

	public File getOutputFile() {
		return outputFile;
	}

	public RestoreJob getRestoreJob() {
		return restoreJob;
	}

	public FileChannel getFileChannel() {
		return fileHandle.getFileChannel();
	}

	/**
	 * Closes the handle first so the temporary file is no longer held open while it is validated,
	 * renamed or copied.
	 */
	public synchronized void finishRestore(RestoreResult result) {
		if (!fileVersion.isDirectory()) {
			FileHandle.close(fileHandle);
			if (tmpFile != null && tmpFile.exists()) {
				try {
					boolean valid = validate(tmpFile);
					// A checksum failure does not stop the restore; the data is still placed,
					// under a name carrying the failed-checksum prefix.
					if (!valid) {
						result.setProblemChecksumFailed();
						outputFile = new File(FileUtility.prepend(outputFile, FAILED));
						log.fine("Checksum invalid!  Restoring to different file name - outputFile=" + outputFile);
					}
					boolean newFile = false;
					if (!outputFileExists(outputFile)) {
						try {
							replace(tmpFile, outputFile);
						}
						catch (IOException e) {
							if (fileVersion.isResourceFile()) {
								// resource files are skipped without restoring to a new file
								log.warning("Failed to restore resource file=" + outputFile + ", skipping. e=" + e);
							}
							else {
								log.log(Level.WARNING, "Exception restoring file=" + outputFile + ", e=" + e, e);
								newFile = true;
							}
						}
					}
					else {
						// An existing output is moved aside to an originalN. name first, so a
						// failed replace can move it back.
						File nextName = getNextName(outputFile);
						if (outputFile.renameTo(nextName)) {
							// our rename worked but did the replace fail?
							try {
								replace(tmpFile, outputFile);
								// Without overwrite, the old file stays under its originalN. name
								// next to the restored one.
								if (restoreJob.isOverwrite()) {
									// delete the old file if the restore was an overwrite
									nextName.delete();
								}
							}
							catch (IOException e) {
								log.warning("Failed to replace " + outputFile + " with " + tmpFile);
								nextName.renameTo(outputFile); // put the original back
								newFile = true;
							}
						}
						else {
							log.warning("Failed to rename output file! - outputFile=" + outputFile);
							newFile = true;
						}
					}
					// Last resort: a restore.-prefixed name; a failure here reaches the outer
					// catch and is reported as an unknown problem.
					if (newFile) {
						outputFile = getNewFile(outputFile);
						replace(tmpFile, outputFile); // don't catch exception this time.  exception means failure finishing restore.
						result.setActualOutputPath(outputFile.getAbsolutePath());
						result.setProblemUnableToReplaceOriginal();
					}
				}
				catch (Exception e) {
					log.log(Level.WARNING, "Exception restoring file=" + outputFile + ", e=" + e, e);
					result.setProblemUnknown();
				}
			}
		}
	}

	@Override
	public void close() {
		if (!fileVersion.isDirectory()) {
			FileHandle.close(fileHandle);
			if (tmpFile != null && tmpFile.exists()) {
				try {
					tmpFile.delete();
				}
				catch (Exception e) {
					DebugException d = new DebugException("Exception deleting tmpFile=" + tmpFile + e, e);
					log.log(Level.WARNING, d.getMessage(), d);
				}
			}
			// Clearing tmpFile makes a repeat close or a later finishRestore skip the file work.
			tmpFile = null;
		}
	}

	/**
	 * Only checks when the job asks for validation; a handler that reports no restore checksum
	 * counts as valid.
	 */
	protected boolean validate(File tmpFile) throws IOException {
		boolean valid = true;
		if (restoreJob.isValidate()) {
			if (log.isLoggable(Level.FINEST)) log.finest("Validating outputFile=" + outputFile + ", tmpFile=" + tmpFile);
			// compares the source checksum with the checksum we generated
			MD5Value versionChecksum = fileVersion.getVersion().getSourceChecksum();
			MD5Value restoreChecksum = backupHandler.getRestoreChecksum();
			if (restoreChecksum != null && !versionChecksum.equals(restoreChecksum)) {
				log.warning("Restore file FAILED checksum! - fileVersion=" + fileVersion);
				valid = false;
			}
		}
		return valid;
	}

	protected boolean outputFileExists(File outputFile) {
		return outputFile.exists();
	}

	/**
	 * Resource files are always copied and the temporary file deleted; other files are renamed,
	 * falling back to copy and delete when the rename fails.
	 */
	protected void replace(File tmpFile, File outputFile) throws IOException {
		if (fileVersion.isResourceFile() || !tmpFile.renameTo(outputFile)) {
			// resource file or the rename failed
			if (!fileVersion.isResourceFile()) {
				log.finer("Failed to rename file.  Try copy/delete. " + outputFile);
			}
			FileUtility.copyFile(tmpFile, outputFile);
			tmpFile.delete();
		}
	}

	/**
	 * Tries original1., original2. and so on up to original999.; if all of them exist, the last
	 * candidate is returned anyway even though it exists.
	 */
	private File getNextName(File file) {
		File rename = null;
		for (int num = 1; num < 1000; num++) {
			rename = fileVersion.getFile(FileUtility.prepend(file, ORIGINAL + num + ".")); // use the version encoding
			if (!rename.exists()) {
				return rename;
			}
		}
		return rename;
	}

	private File getNewFile(File file) {
		return fileVersion.getFile(FileUtility.prepend(file, RESTORE)); // use the version encoding
	}

	public boolean isParentLocked() {
		return parentLocked;
	}

	public void setParentLocked(boolean parentLocked) {
		this.parentLocked = parentLocked;
	}

	protected static boolean fine() {
		return log.isLoggable(Level.FINE);
	}

}
