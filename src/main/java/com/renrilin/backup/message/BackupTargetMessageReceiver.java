/*
 * Turns each message arriving for a BackupTarget into a call on that target, with one
 * receiveMessage overload per message type. Status and restore messages pass their fields straight
 * to the target. Query result messages are wrapped in events whose source is the target, carrying
 * the echoed BackupQueryData, and are published through target.sendEvent. None of the handlers
 * catch exceptions. The overload for a plain Message only logs a warning.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFilePaths;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.message.backup.BackupTargetStatsMessage;
import com.renrilin.backup.message.manifest.ArchiveMaintenanceMessage;
import com.renrilin.backup.message.manifest.ClearManifestResultMessage;
import com.renrilin.backup.message.manifest.OutOfSpaceMessage;
import com.renrilin.backup.message.manifest.RelatedPathsDataMessage;
import com.renrilin.backup.message.manifest.ValidateManifestResultMessage;
import com.renrilin.backup.message.query.GetAllVersionsResultMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsResultMessage;
import com.renrilin.backup.message.query.GetFileContentsResultMessage;
import com.renrilin.backup.message.query.SearchFileVersionsResultMessage;
import com.renrilin.backup.message.restore.FileRestoreFailedMessage;
import com.renrilin.backup.message.restore.FileRestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreBackupDataMessage;
import com.renrilin.backup.message.restore.RestoreNotReadyMessage;
import com.renrilin.backup.message.restore.RestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreStoppedMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.messaging.message.Message;

import java.util.Collection;
import java.util.logging.Logger;

public class BackupTargetMessageReceiver {

	private static final Logger	log	= Logger.getLogger(BackupTargetMessageReceiver.class.getName());

	/**
	 * Assigned only in the constructor; every handler delegates to it.
	 */
	private BackupTarget		target;

	public BackupTargetMessageReceiver(BackupTarget backupTarget) {
		target = backupTarget;
	}

	/**
	 * Catch-all: logs a warning naming the message and target, then drops the message.
	 */
	public void receiveMessage(Message message) {
		log.warning("BackupTargetMessageReceiver: Unhandled message received- message=" + message + ", backupTarget="
				+ target);
	}

	/**
	 * Four validity flags, a block number, a timestamp and two control flags go to
	 * validateManifestResult in this order; many share a type, so a swap would compile unnoticed.
	 */
	public void receiveMessage(ValidateManifestResultMessage message) {
		boolean txValid = message.isTxValid();
		boolean bmfValid = message.isBmfValid();
		boolean propsValid = message.isPropsValid();
		boolean pathsValid = message.isPathsValid();
		long lastBlockNum = message.getLastBlockNum();
		long timestamp = message.getTimestamp();
		boolean replace = message.isReplace();
		boolean cancelValidating = message.isCancelValidating();
		target.validateManifestResult(txValid, bmfValid, propsValid, pathsValid, lastBlockNum, timestamp, replace,
				cancelValidating);
	}

	/**
	 * By Java overload rules a BackupReadyMessage, which has no overload of its own, lands here,
	 * as does any other ABackupReadyMessage subtype without a more specific overload; its possibly
	 * null code goes to backupReady.
	 */
	public void receiveMessage(ABackupReadyMessage message) {
		BackupNotReadyCode notReadyCode = message.getNotReadyCode();
		target.backupReady(notReadyCode);
	}

	/**
	 * This overload is more specific than the ABackupReadyMessage one, so a BackupNotReadyMessage
	 * reaches backupNotReady here rather than backupReady.
	 */
	public void receiveMessage(BackupNotReadyMessage message) {
		BackupNotReadyCode notReadyCode = message.getNotReadyCode();
		target.backupNotReady(notReadyCode);
	}

	public void receiveMessage(FileRestoreStartedMessage message) {
		SecureFileVersion fileVersion = message.getFileVersion();
		// handlerId is a short and numBlocks an int, as the getters return them; neither is
		// checked here before being passed on.
		short handlerId = message.getHandlerId();
		int numBlocks = message.getNumberOfBlocks();
		RestoreMetadata restoreMetadata = message.getRestoreMetadata();
		target.fileRestoreStarted(fileVersion, handlerId, numBlocks, restoreMetadata);
	}

	public void receiveMessage(RestoreBackupDataMessage message) {
		target.restoreBackupData(message.getBackupData());
	}

	public void receiveMessage(FileRestoreFailedMessage message) {
		target.fileRestoreFailed(message.getFileVersion());
	}

	public void receiveMessage(RestoreStartedMessage message) {
		target.restoreStarted();
	}

	/**
	 * completed and error are separate flags, so both, either or neither may be set; the session
	 * timestamp is passed along unchanged.
	 */
	public void receiveMessage(RestoreStoppedMessage message) {
		boolean completed = message.isCompleted();
		boolean error = message.isError();
		long sessionTimestamp = message.getSessionTimestamp();
		target.restoreStopped(completed, error, sessionTimestamp);
	}

	public void receiveMessage(RestoreNotReadyMessage message) {
		target.restoreNotReady();
	}

	public void receiveMessage(ClearManifestResultMessage message) {
		// getValue gives the boolean outcome, which is passed on as ok.
		boolean ok = message.getValue();
		target.clearManifestResult(ok);
	}

	/**
	 * Each query result is republished as an event that has the target as its source and keeps the
	 * BackupQueryData that the source receiver echoed from the request.
	 */
	public void receiveMessage(GetChildrenFileVersionsResultMessage message) {
		BackupQueryData backupQueryData = message.getBackupQueryData();
		SecureFileVersionSet set = message.getFileVersionSet();
		target.sendEvent(new ChildrenFileVersionsEvent(target, backupQueryData, set));
	}

	public void receiveMessage(GetAllVersionsResultMessage message) {
		BackupQueryData backupQueryData = message.getBackupQueryData();
		VersionSet versionSet = message.getVersionSet();
		target.sendEvent(new AllVersionsEvent(target, backupQueryData, versionSet));
	}

	/**
	 * Each batch of path data is forwarded with its sourceId and done flag; how batches are
	 * combined is left to buildRelatedPathsFile.
	 */
	public void receiveMessage(RelatedPathsDataMessage message) {
		Collection<SecureBackupFilePaths.BackupFilePathData> data = message.getData();
		boolean done = message.isDone();
		long sourceId = message.getSourceId();
		target.buildRelatedPathsFile(sourceId, data, done);
	}

	public void receiveMessage(SearchFileVersionsResultMessage message) {
		BackupQueryData backupQueryData = message.getBackupQueryData();
		SecureFileVersionSet set = message.getFileVersionSet();
		target.sendEvent(new SearchFileVersionsEvent(target, backupQueryData, set));
	}

	public void receiveMessage(GetFileContentsResultMessage message) {
		BackupQueryData backupQueryData = message.getBackupQueryData();
		FileContents fileContents = message.getFileContents();
		target.sendEvent(new FileContentsEvent(target, backupQueryData, fileContents));
	}

	/**
	 * The out-of-space, maintenance and stats messages each just store their stats object on the
	 * target through a setter.
	 */
	public void receiveMessage(OutOfSpaceMessage message) {
		OutOfSpaceStats stats = message.getOutOfSpaceStats();
		target.setOutOfSpace(stats);
	}

	public void receiveMessage(ArchiveMaintenanceMessage message) {
		ArchiveMaintenanceStats s = message.getMaintenanceStats();
		target.setArchiveMaintenanceStats(s);
	}

	public void receiveMessage(BackupTargetStatsMessage message) {
		BackupStats remoteStats = message.getBackupStats();
		target.setRemoteBackupStats(remoteStats);
	}
}
