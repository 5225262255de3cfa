/*
 * Marker for messages the source receives; its only member is an implicitly static final
 * serialVersionUID.
 */
package com.renrilin.backup.message;

public interface IBackupSourceMessage extends IBackupMessage {

	long	serialVersionUID	= 6088561577153208259L;

}
