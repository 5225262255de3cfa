package com.renrilin.backup.manifest;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sanity checks on a single manifest record. The first failed check throws BadBlock with one flag
 * set naming it. Removed records pass without any check.
 */
public class BlockConfirmation {

	private static final Logger	log				= Logger.getLogger(BlockConfirmation.class.getName());

	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes (5 MiB).
	 */
	public static final int		MAX_BLOCK_LEN	= 5 * 1024 * 1024;
	/**
	 * 2^50 = 1,125,899,906,842,624 bytes (1 PiB).
	 */
	public static final long	MAX_BLOCK_POS	= 1L << 50;

	public static void confirmBlock(BlockRecord block, long recordNum, File path) throws IOException, BadBlock {
		// removed blocks are not checked
		if (block.isRemoved()) {
			return;
		}

		// verify that the block number is a sane value, but we have special handling
		// for block 0 at record 0
		final long blockNumber = block.getBlockNumber();
		// Block numbers below 1 are rejected. The one exception is block 0 when it is the first
		// record.
		if (blockNumber < 1) {
			if (blockNumber == 0 && recordNum == 0) {
				// this is okay, just skip for this special case
				log.info("confirmBlock: Skipping blockNumber 0 because it is the first record. " + path);
			} else {
				// bad block num
				if (log.isLoggable(Level.FINER)) {
					log.finer("confirmBlock: WARNING> NEGATIVE block! " + block + "; " + path);
				}
				throw new BadBlock().setBadBlockNum(true);
			}
		}

		// validate the state
		final byte state = block.getState();
		// Only states 0, 1 and 2 are accepted here.
		if (state < 0 || state > 2) {
			// bad state
			if (log.isLoggable(Level.FINER)) {
				log.finer("confirmBlock: WARNING> INVALID state! " + block + "; " + path);
			}
			throw new BadBlock().setBadState(true);
		}

		// if it is a SourceBlock, verify that source length and source type are vaguely sane
		if (block instanceof SourceBlock) {
			SourceBlock sb = (SourceBlock) block;

			// the source length must be a positive number no more than 5MB
			final long srcLength = sb.getSourceLength();
			if (srcLength < 1 || srcLength > MAX_BLOCK_LEN) {
				// bad source length
				if (log.isLoggable(Level.FINER)) {
					log.finer("confirmBlock: WARNING> INVALID block length block! " + block + "; " + path);
				}
				throw new BadBlock().setBadSourceLen(true);
			}

			// the source type must not be below -1
			final byte type = sb.getType();
			// current acceptable range is completely arbitrary
			if (type < -1) {
				// bad type
				if (log.isLoggable(Level.FINER)) {
					log.finer("confirmBlock: WARNING> INVALID type! " + block + "; " + path);
				}
				throw new BadBlock().setBadType(true);
			}
		}

		// if it is a BackupBlock, verify that the backup length is vaguely sane
		if (block instanceof BackupBlock) {
			BackupBlock bb = (BackupBlock) block;

			// the backup length must be a positive number no more than 5MB 
			final long backupLength = bb.getBackupLength();
			if (backupLength < 1 || backupLength > MAX_BLOCK_LEN) {
				// bad backup length
				if (log.isLoggable(Level.FINER)) {
					log.finer("confirmBlock: WARNING> INVALID block backup length! " + block);
				}
				throw new BadBlock().setBadBackupLen(true);
			}

			// the backup position must not be negative and no more than 1PB 
			final long backupPos = bb.getBdfPosition();
			// Position 0 is accepted. The upper bound is inclusive.
			if (backupPos < 0 || backupPos > MAX_BLOCK_POS) {
				// bad backup position
				if (log.isLoggable(Level.FINER)) {
					log.finer("confirmBlock: WARNING> INVALID data file position! " + block);
				}
				throw new BadBlock().setBadBackupPos(true);
			}
		}
	}

	/**
	 * Carries flags naming which check failed. Setters return this, so the flag can be set in the
	 * throw expression.
	 */
	public static final class BadBlock extends Exception {
		private static final long	serialVersionUID	= 820706446851730397L;

		private boolean	badBlockNum;

		public boolean isBadBlockNum() {
			return this.badBlockNum;
		}

		public BadBlock setBadBlockNum(final boolean badBlockNum) {
			this.badBlockNum = badBlockNum;
			return this;
		}

		private boolean	badState;

		public BlockConfirmation.BadBlock setBadState(final boolean badState) {
			this.badState = badState;
			return this;
		}

		public boolean isBadState() {
			return this.badState;
		}

		/**
		 * defines the fact that the type is bad
		 */
		private boolean	badType;

		public boolean isBadType() {
			return this.badType;
		}

		public BlockConfirmation.BadBlock setBadType(boolean badType) {
			this.badType = badType;
			return this;
		}

		/**
		 * defines the fact that the sourceLength is bad
		 */
		private boolean	badSourceLen;

		public boolean isBadSourceLen() {
			return this.badSourceLen;
		}

		public BadBlock setBadSourceLen(final boolean badSourceLen) {
			this.badSourceLen = badSourceLen;
			return this;
		}

		/**
		 * defines the fact that the backupLength is bad
		 */
		private boolean	badBackupLen;

		public boolean isBadBackupLen() {
			return this.badBackupLen;
		}

		public BadBlock setBadBackupLen(final boolean badBackupLen) {
			this.badBackupLen = badBackupLen;
			return this;
		}

		/**
		 * defines the fact that the backupPosition is bad
		 */
		private boolean	badBackupPos;

		public boolean isBadBackupPos() {
			return this.badBackupPos;
		}

		public BadBlock setBadBackupPos(final boolean badBackupPos) {
			this.badBackupPos = badBackupPos;
			return this;
		}

		/**
		 * defines the fact that the block number sequence is bad
		 */
		private boolean	badBlockNumSequence;

		public boolean isBadBlockNumSequence() {
			return this.badBlockNumSequence;
		}

		public BadBlock setBadBlockNumSequence(final boolean badBlockNumSequence) {
			this.badBlockNumSequence = badBlockNumSequence;
			return this;
		}

		@Override
		public String toString() {
			final StringBuffer buffer = new StringBuffer();
			buffer.append("BadBlock[");
			buffer.append("badBlockNum = ").append(this.badBlockNum);
			buffer.append(", badState = ").append(this.badState);
			buffer.append(", badType = ").append(this.badType);
			buffer.append(", badSourceLen = ").append(this.badSourceLen);
			buffer.append(", badBackupLen = ").append(this.badBackupLen);
			buffer.append(", badBackupPos = ").append(this.badBackupPos);
			buffer.append(", badBlockNumSequence = ").append(this.badBlockNumSequence);
			buffer.append("]");
			return buffer.toString();
		}
	}

}
