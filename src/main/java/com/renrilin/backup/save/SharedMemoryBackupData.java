/*
 * The byte view comes from the shared buffer's getBuffer, and the SharedMemoryBuffer itself is
 * kept alongside it, so code holding this object can still reach the shared memory.
 */
package com.renrilin.backup.save;

import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.MD5Value;
import com.renrilin.nio.shared.SharedMemoryBuffer;

/**
 * Backup data whose bytes sit in shared memory, after the gap reserved for the message header.
 */
public class SharedMemoryBackupData extends BackupData {

	private final SharedMemoryBuffer sharedMemoryBuffer;

	public SharedMemoryBackupData(SourceBlock sourceBlock, MD5Value backupChecksum,
			SharedMemoryBuffer sharedMemoryBuffer) {
		// The backup length is the remaining count of the buffer getBuffer returns at this moment.
		super(sourceBlock, backupChecksum, sharedMemoryBuffer.getBuffer());
		this.sharedMemoryBuffer = sharedMemoryBuffer;
	}

	public SharedMemoryBackupData(long blockNumber, int sourceLength, int sourceWeakChecksum,
			MD5Value sourceStrongChecksum, byte state, byte type, MD5Value backupChecksum,
			SharedMemoryBuffer sharedMemoryBuffer) {
		super(blockNumber, sourceLength, sourceWeakChecksum, sourceStrongChecksum, state, type, backupChecksum,
				sharedMemoryBuffer.getBuffer());
		this.sharedMemoryBuffer = sharedMemoryBuffer;
	}

	public SharedMemoryBuffer getSharedMemoryBuffer() {
		return sharedMemoryBuffer;
	}
}
