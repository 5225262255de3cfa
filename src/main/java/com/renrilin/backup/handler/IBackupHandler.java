/*
 * Contract for a per-file backup and restore handler, identified by a short id that
 * BackupHandlerFactory uses both to register it and to look it up again. A handler is prepared
 * with init for saving or initRestoreFile for restoring, does its work through executeSave,
 * processBackupDataTask or one of the restore methods, and is released with close.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.exception.QueueNotRunningException;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.delta.IDeltaBlocksContext;
import com.renrilin.backup.save.task.BackupDataTask;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.Control;
import com.renrilin.messaging.MessageException;

import java.io.File;
import java.io.IOException;

public interface IBackupHandler {
	/**
	 * The factory rejects negative ids, so this value never names a registered handler.
	 */
	public static final short NO_HANDLER_ID = -1;

	public short getHandlerId();

	public void init(BackupHandlerEnv env, Control control, SecureFileVersion sfv) throws IOException;

	public void initRestoreFile(FileVersion fv, RestoreJob restoreJob, int mode, RestoreMetadata rm) throws IOException;

	public SecureFileVersion getSecureFileVersion();

	public FileVersion getFileVersion();

	public void close();

	public boolean isDisabled();

	public VersionData executeSave(IDeltaBlocksContext deltaBlocksContext) throws CryptoException, IOException, MessageException;

	public void processBackupDataTask(BackupDataTask backupDataTask) throws IOException, CryptoException, MessageException;

	public int getBlockSize();

	public int getMinimumBlockSize();

	public boolean isCompressed();

	public boolean isEncrypted();

	public Blowfish448 getCipher();

	public File getRestoreOutputFile();

	/**
	 * RestoreReceiveContext compares this with the version's source checksum when validating; a
	 * null result skips the comparison.
	 */
	public MD5Value getRestoreChecksum();

	public RestoreResult executeLocalRestore(RestoreJob restoreJob, FileHistory fh) throws QueueNotRunningException, Exception;

	public RestoreResult executeRemoteRestore(FileHistory fh) throws QueueNotRunningException, Exception;

	public RestoreResult restoreBackupData(BackupData bd);
}
