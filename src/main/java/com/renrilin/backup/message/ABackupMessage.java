/*
 * Joins the messaging Message base with the backup marker interface; it only calls the parent
 * constructor.
 */
package com.renrilin.backup.message;

import com.renrilin.messaging.message.Message;

/**
 * Base of the backup messages that encode themselves (or carry no payload at all).
 */
public abstract class ABackupMessage extends Message implements IBackupMessage {

	private static final long serialVersionUID = -7409536716412447383L;

	public ABackupMessage() {
		super();
	}

}
