/*
 * Carries an optional BackupNotReadyCode as one four-byte big-endian int: the enum's ordinal, or
 * -1 when the code is null.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;

import java.nio.ByteBuffer;

public abstract class ABackupReadyMessage extends ABackupMessage {

	private static final long	serialVersionUID	= 4024796264001100659L;

	private static final int	NULL_INDICATOR		= -1;

	private BackupNotReadyCode	notReadyCode;

	public ABackupReadyMessage() {
	}

	public ABackupReadyMessage(BackupNotReadyCode notReadyCode) {
		super();
		this.notReadyCode = notReadyCode;
	}

	public BackupNotReadyCode getNotReadyCode() {
		return notReadyCode;
	}

	@Override
	public void fromBytes(byte[] bytes) {
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		int asInt = buf.getInt();
		// On -1 the field is left unchanged, so an instance made with the no-argument constructor
		// keeps null; any other value is mapped back through fromOrdinal.
		if (asInt != NULL_INDICATOR) {
			notReadyCode = BackupNotReadyCode.fromOrdinal(asInt);
		}
	}

	@Override
	public byte[] toBytes() {
		ByteBuffer buf = ByteBuffer.allocate(4);
		int asInt;
		if (notReadyCode != null) {
			// Ordinals follow enum declaration order, so reordering the constants changes what
			// each wire value means.
			asInt = notReadyCode.ordinal();
		} else {
			asInt = NULL_INDICATOR;
		}
		buf.putInt(asInt);
		return buf.array();
	}

}
