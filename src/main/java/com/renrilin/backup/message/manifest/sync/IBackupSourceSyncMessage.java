package com.renrilin.backup.message.manifest.sync;

/**
 * Message that is sent only by the backup source. Any implementations of this class must not derive
 * any other Message type interfaces.
 */
public interface IBackupSourceSyncMessage extends IBackupSyncMessage {

	/**
	 * Interface constants are implicitly static final; implementing classes declare their own
	 * serialVersionUID.
	 */
	long	serialVersionUID	= 6088561577153208247L;

}
