/*
 * Handler id 5 variant of BackupHandler that reports no compression and uses fixed 512 KiB blocks.
 */
package com.renrilin.backup.handler;

public class NoCompressionBackupHandler extends BackupHandler {

	public NoCompressionBackupHandler() {
	}

	@Override
	public short getHandlerId() {
		return 5;
	}

	@Override
	public boolean isCompressed() {
		return false;
	}

	@Override
	public int getBlockSize() {
		return 512 * 1024;
	}
}
