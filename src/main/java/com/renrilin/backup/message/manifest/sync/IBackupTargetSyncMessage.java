package com.renrilin.backup.message.manifest.sync;

/**
 * Message that is sent only by the backup target. Any implementations of this class must not derive
 * any other Message type interfaces.
 */
public interface IBackupTargetSyncMessage extends IBackupSyncMessage {

	/**
	 * Differs from its siblings' constants; implementing classes still declare their own.
	 */
	long	serialVersionUID	= 6088561577153208248L;
}
