/*
 * Adds the data bytes to the block metadata that BackupBlock keeps. The constructors all funnel
 * into the first one, which reads the backup length from the buffer once, so reading the buffer
 * later does not change the recorded length. Removed blocks are built through the static factory
 * with empty data.
 */
package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;

/**
 * A backup block together with its data. The backup length is the number of data bytes remaining
 * in the data buffer when the object is built.
 */
public class BackupData extends BackupBlock {

	private final ByteBuffer dataBuffer;

	public BackupData(long blockNumber, int sourceLength, int sourceWeakChecksum, MD5Value sourceStrongChecksum,
			byte state, byte type, MD5Value backupChecksum, ByteBuffer dataBuffer) {
		// A null buffer gives a backup length of 0. The -1L stays for new data; only the
		// block-copying constructor calls setBdfPosition afterwards.
		super(blockNumber, sourceLength, sourceWeakChecksum, sourceStrongChecksum, state, type, -1L,
				dataBuffer != null ? dataBuffer.remaining() : 0, backupChecksum);
		this.dataBuffer = dataBuffer;
	}

	/**
	 * New backup data for a source block that has just been produced by a backup handler.
	 */
	public BackupData(SourceBlock sourceBlock, MD5Value backupChecksum, ByteBuffer dataBuffer) {
		this(sourceBlock.getBlockNumber(), sourceBlock.getSourceLength(), sourceBlock.getSourceWeakChecksum(),
				sourceBlock.getSourceStrongChecksum(), sourceBlock.getState(), sourceBlock.getType(), backupChecksum,
				dataBuffer);
	}

	/**
	 * Backup data read back from a block data file; keeps the block's position.
	 */
	public BackupData(BackupBlock block, ByteBuffer dataBuffer) {
		this(block.getBlockNumber(), block.getSourceLength(), block.getSourceWeakChecksum(),
				block.getSourceStrongChecksum(), block.getState(), block.getType(), block.getBackupChecksum(),
				dataBuffer);
		// This runs after the delegated constructor, so it replaces the -1L set there with the
		// stored block's value.
		setBdfPosition(block.getBdfPosition());
	}

	public static BackupData newRemovedBlock(long blockNumber) {
		// Zero lengths, the MD5Value.NULL checksums, type 0 and an empty buffer, so a removed
		// block has a backup length of 0.
		BackupData data = new BackupData(blockNumber, 0, 0, new MD5Value(MD5Value.NULL), REMOVED, (byte) 0,
				new MD5Value(MD5Value.NULL), ByteBuffer.allocate(0));
		return data;
	}

	public ByteBuffer getDataBuffer() {
		return dataBuffer;
	}
}
