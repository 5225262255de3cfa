/*
 * Common message supertype for manifest sync; it adds only a serialVersionUID constant.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.messaging.IMessage;

public interface IBackupSyncMessage extends IMessage {
	long	serialVersionUID	= 6088561577153208246L;
}
