/*
 * Handler id 2 variant of BackupHandler128 that reports no compression and uses fixed 512 KiB
 * (524,288-byte) blocks.
 */
package com.renrilin.backup.handler;

public class NoCompressionBackupHandler128 extends BackupHandler128 {

	public NoCompressionBackupHandler128() {
	}

	@Override
	public short getHandlerId() {
		return 2;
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
