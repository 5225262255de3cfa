/*
 * Turns each message arriving for a BackupSource into a call on that source, with one
 * receiveMessage overload per message type. Most handlers read the message's fields and pass them
 * straight through. Query messages run the lookup on the source and send a result message back
 * through source.sendMessage, echoing the request's BackupQueryData. Query failures are caught and
 * handed to source.logAndClose, while the other handlers let exceptions reach the caller. The
 * overload for a plain Message only logs a warning.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.message.backup.BackupCompletedMessage;
import com.renrilin.backup.message.backup.BackupStartedMessage;
import com.renrilin.backup.message.backup.BackupStoppedMessage;
import com.renrilin.backup.message.backup.BackupUsageStatsMessage;
import com.renrilin.backup.message.backup.DeleteBackupFileMessage;
import com.renrilin.backup.message.backup.RemoveBackupFileMessage;
import com.renrilin.backup.message.backup.SaveBackupDataMessage;
import com.renrilin.backup.message.backup.SaveBackupFileMessage;
import com.renrilin.backup.message.backup.UpdateMetadataMessage;
import com.renrilin.backup.message.manifest.ClearManifestMessage;
import com.renrilin.backup.message.manifest.GetRelatedPathsMessage;
import com.renrilin.backup.message.manifest.MaintainArchiveMessage;
import com.renrilin.backup.message.manifest.MigrateManifestMessage;
import com.renrilin.backup.message.manifest.PrivateKeyChangedMessage;
import com.renrilin.backup.message.manifest.ValidateManifestMessage;
import com.renrilin.backup.message.query.GetAllVersionsMessage;
import com.renrilin.backup.message.query.GetAllVersionsResultMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsResultMessage;
import com.renrilin.backup.message.query.GetFileContentsMessage;
import com.renrilin.backup.message.query.GetFileContentsResultMessage;
import com.renrilin.backup.message.query.SearchFileVersionsMessage;
import com.renrilin.backup.message.query.SearchFileVersionsResultMessage;
import com.renrilin.backup.message.restore.StartRestoreMessage;
import com.renrilin.backup.message.restore.StopRestoreMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.messaging.message.Message;

import java.util.Collection;
import java.util.logging.Logger;

public class BackupSourceMessageReceiver {

	private static final Logger	log					= Logger.getLogger(BackupSourceMessageReceiver.class.getName());

	private final BackupSource	source;

	public BackupSourceMessageReceiver(BackupSource source) {
		this.source = source;
	}

	/**
	 * Catch-all: logs the message and source at warning level and does nothing else, so the
	 * message is dropped without an error.
	 */
	public void receiveMessage(Message message) {
		log.warning("BackupSourceMessageReceiver: Unhandled message received- message=" + message + ", backupSource="
				+ source);
	}

	/**
	 * Argument order must match validateManifest: swapping the two MD5Value arguments or the two
	 * long arguments would still compile but mix the values up.
	 */
	public void receiveMessage(ValidateManifestMessage message) {
		MD5Value txLogChecksum = message.getTxLogChecksum();
		long lastSourceBlockNum = message.getLastSourceBlockNum();
		MD5Value propertiesChecksum = message.getPropertiesChecksum();
		long pathsLastMod = message.getPathsLastModified();
		boolean selectedForBackup = message.isSelectedForBackup();
		source.validateManifest(txLogChecksum, lastSourceBlockNum, propertiesChecksum, pathsLastMod, selectedForBackup);
	}

	public void receiveMessage(PrivateKeyChangedMessage message) {
		MD5Value privateKeyChecksum = message.getPrivateKeyChecksum();
		source.privateKeyChanged(privateKeyChecksum);
	}

	public void receiveMessage(MigrateManifestMessage message) {
		source.migrateManifest();
	}

	public void receiveMessage(SaveBackupDataMessage message) {
		source.saveBackupData(message.getBackupData());
	}

	public void receiveMessage(SaveBackupFileMessage message) {
		SecureFileVersion fileVersion = message.getFileVersion();
		VersionData versionData = message.getVersionData();
		source.saveBackupFile(fileVersion, versionData);
	}

	public void receiveMessage(DeleteBackupFileMessage message) {
		source.deleteBackupFile(message.getFileVersion());
	}

	/**
	 * Removal is keyed by file id plus timestamp, whereas deleteBackupFile above takes a whole
	 * SecureFileVersion.
	 */
	public void receiveMessage(RemoveBackupFileMessage message) {
		FileId fileId = message.getFileId();
		long timestamp = message.getTimestamp();
		source.removeBackupFile(fileId, timestamp);
	}

	/**
	 * The message's last-modified time goes in as the third argument, after the block number; both
	 * are long, so their order matters.
	 */
	public void receiveMessage(UpdateMetadataMessage message) {
		FileId fileId = message.getFileId();
		long metadataBlockNumber = message.getMetadataBlockNumber();
		long sourceLastModified = message.getLastModified();
		source.updateMetadata(fileId, metadataBlockNumber, sourceLastModified);
	}

	public void receiveMessage(BackupStartedMessage message) {
		source.backupStarted();
	}

	/**
	 * Only the stop notice carries a payload, its BackupStopCode; the start and completion notices
	 * forward nothing but the call itself.
	 */
	public void receiveMessage(BackupStoppedMessage message) {
		BackupStopCode stopReasonCode = message.getStopReasonCode();
		source.backupStopped(stopReasonCode);
	}

	public void receiveMessage(BackupCompletedMessage message) {
		source.backupCompleted();
	}

	public void receiveMessage(BackupUsageStatsMessage message) {
		BackupUsageStats backupUsageStats = message.getBackupUsageStats();
		source.setBackupUsageStats(backupUsageStats);
	}

	/**
	 * The code is null when the sender encoded none (wire value -1), and it is forwarded as is.
	 */
	public void receiveMessage(BackupReadyCheckMessage message) {
		BackupNotReadyCode notReadyCode = message.getNotReadyCode();
		source.checkBackupReadiness(notReadyCode);
	}

	public void receiveMessage(StartRestoreMessage message) {
		source.startRemoteRestore(message.getRemoteRestoreJob());
	}

	public void receiveMessage(StopRestoreMessage message) {
		source.stopRemoteRestore();
	}

	public void receiveMessage(ClearManifestMessage message) {
		source.clearManifest();
	}

	public void receiveMessage(MaintainArchiveMessage message) {
		boolean required = message.isRequired();
		source.maintainArchive(required);
	}

	/**
	 * Runs the query on the source and replies with a result that carries the same
	 * BackupQueryData, so the reply can be matched to its request.
	 */
	public void receiveMessage(GetChildrenFileVersionsMessage message) {
		try {
			BackupQueryData backupQueryData = message.getBackupQueryData();
			SecureFileVersionSet fileVersionSet = source.getChildrenFileVersions(backupQueryData);
			source.sendMessage(new GetChildrenFileVersionsResultMessage(backupQueryData, fileVersionSet));
		} catch (Exception e) {
			source.logAndClose("Exception getting child versions! message=" + message, e);
		}
	}

	public void receiveMessage(GetAllVersionsMessage message) {
		try {
			BackupQueryData backupQueryData = message.getBackupQueryData();
			VersionSet versionSet = source.getAllVersions(backupQueryData);
			source.sendMessage(new GetAllVersionsResultMessage(backupQueryData, versionSet));
		} catch (Exception e) {
			source.logAndClose("Exception getting all versions! message=" + message, e);
		}
	}

	/**
	 * Unlike the query handlers this one has no try block, so exceptions propagate to the caller,
	 * and any reply is left to sendRelatedPaths.
	 */
	public void receiveMessage(GetRelatedPathsMessage message) {
		long sourceId = message.getSourceId();
		source.sendRelatedPaths(sourceId);
	}

	/**
	 * The query data and every requested FileId go to getClosestFileVersionForAll in one call, and
	 * the single resulting set is sent back with the request's query data.
	 */
	public void receiveMessage(SearchFileVersionsMessage message) {
		try {
			BackupQueryData backupQueryData = message.getBackupQueryData();
			Collection<FileId> fileIds = message.getFileIds();
			SecureFileVersionSet fileVersionSet = source.getClosestFileVersionForAll(backupQueryData, fileIds);
			source.sendMessage(new SearchFileVersionsResultMessage(backupQueryData, fileVersionSet));
		} catch (Exception e) {
			source.logAndClose("Exception searching file versions! message=" + message, e);
		}
	}

	/**
	 * Same reply pattern for file contents; a failure closes the source through logAndClose.
	 */
	public void receiveMessage(GetFileContentsMessage message) {
		try {
			BackupQueryData backupQueryData = message.getBackupQueryData();
			FileContents fileContents = source.getFileContents(backupQueryData);
			source.sendMessage(new GetFileContentsResultMessage(backupQueryData, fileContents));
		} catch (Exception e) {
			source.logAndClose("Exception getting file contents! message=" + message, e);
		}
	}
}
