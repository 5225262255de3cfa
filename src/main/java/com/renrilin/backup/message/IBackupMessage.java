/*
 * Gives backup messages a common type on top of the messaging IMessage interface.
 */
package com.renrilin.backup.message;

import com.renrilin.messaging.IMessage;

/**
 * Marker for every message exchanged between a backup source and a backup target.
 */
public interface IBackupMessage extends IMessage {

	long	serialVersionUID	= 6088561577153208260L;

}
