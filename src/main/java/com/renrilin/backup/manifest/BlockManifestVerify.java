/*
 * Walks every record of a block manifest in record order, checks each live block with
 * BlockConfirmation, and removes records that fail the check, run backwards or look like a stray
 * anomaly; it then logs a tally for each cause. verify keeps the last two accepted block numbers
 * and a count of records seen since the last accepted one. A large forward jump goes to
 * confirmJump, which looks ahead for the next good block to decide whether the jump is real. Any
 * BadBlock thrown on either path reaches one catch, which removes the current record.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.BlockConfirmation.BadBlock;
import com.renrilin.backup.manifest.version1.IBlockManifestVersion1;
import com.renrilin.io.ProgressControl;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BlockManifestVerify {

	private static final Logger log = Logger.getLogger(BlockManifestVerify.class.getName());
	
	/**
	 * @return Number of blocks removed
	 */
	public static long verify(IBlockManifest bmf, ProgressControl control) throws IOException {
		File path = bmf.getPath();
		log.info("Start verifying BMF. " + path);
		Stopwatch st = new Stopwatch();
		long numBlocks = 0;
		long numBlocksRemoved = 0;
		long numBadBlockNum = 0;
		long numBadState = 0;
		long numBadType = 0;
		long numBadSourceLen = 0;
		long numBadBackupLen = 0;
		long numBadBackupPos = 0;
		long numBadSequence = 0;
		long numOutOfOrder = 0;
		long numAnomalies = 0;
		long numRecords = bmf.getNumRecords();
		log.info("verify: numRecords=" + numRecords + "; " + path);
				
		long blockNumber = -1;
		long previousBlockNum = -1;
		long previousRecordNum = -1;
		long previousPreviousBlockNum = -1;
		// Counts records since the last accepted block, removed ones included, so the jump
		// threshold below widens across gaps. It resets only when a block is accepted.
		long numSincePrevious = 0;
		for(long recordNum = 0; recordNum < numRecords; recordNum++) {
			
			numSincePrevious++;
			
			if(control != null) {
				control.check();
				control.increment();
			}
			
			if(recordNum % 100000 == 0 && recordNum > 0) {
				log.info("... verifying BMF " + recordNum + "/" + numRecords + "; " + path);
			}
			
			BlockRecord block = bmf.getBlockRecordForRecordNum(recordNum);
			blockNumber = block.getBlockNumber();
			
			// For version-1 manifests, a removed record whose block number is not -2 is passed to
			// removeBlockForRecordNumber again. Removed records never count as blocks and never
			// move the sequence window.
			if(block.isRemoved()) {
				if(bmf instanceof IBlockManifestVersion1) {
					if(blockNumber != -2) {
						bmf.removeBlockForRecordNumber(recordNum);
					}
				}
				
				continue;
			}
			
			numBlocks++;
			
			try {
				BlockConfirmation.confirmBlock(block, recordNum, path);
				
				// Jump test, skipped while no block above 0 has been accepted yet. Example:
				// previous 800 with numSincePrevious 1; block 902 exceeds 901 and is looked into,
				// while 901 is not.
				if(previousBlockNum > 0 && blockNumber > previousBlockNum + numSincePrevious + 100) {
					confirmJump(bmf, control, block, recordNum, numRecords);
				}
				
				if(blockNumber <= previousBlockNum) {
					// The current block is not above the previous one. If it lands just above the
					// block before that, the previous one is treated as the stray. Example: 10,
					// 60, 11 gives 11 > 10 and 11 < 110, so the record holding 60 is removed.
					boolean previousIsAnAnomaly =
							blockNumber > previousPreviousBlockNum && blockNumber < previousPreviousBlockNum + 100 ? true : false;
					
					if(previousIsAnAnomaly) {
						log.warning("verify: WARNING> Removing previous ANOMALY block! blockNumber=" + blockNumber + ", previousBlockNum=" + previousBlockNum + ", previousPreviousBlockNum=" + previousPreviousBlockNum + ", previousRecordNum=" + previousRecordNum + "; " + path);
						bmf.removeBlockForRecordNumber(previousRecordNum);
						numAnomalies++;
						numBlocksRemoved++;
						// Rolls the window back so that the lines below record the removed block's
						// predecessor as previousPreviousBlockNum.
						previousBlockNum = previousPreviousBlockNum;
							
					} else {
						if(log.isLoggable(Level.FINER))log.finer("verify: WARNING> Removing OUT OF ORDER block! blockNumber=" + blockNumber + ", previousBlockNum=" + previousBlockNum + "; " + path);
						numOutOfOrder++;
						// This BadBlock sets no flag, so in the catch only numOutOfOrder, counted
						// above, reflects it, and the current record is removed.
						throw new BadBlock();
					}
				}
				
				previousPreviousBlockNum = previousBlockNum;
				previousBlockNum = blockNumber;				
				previousRecordNum = recordNum;
				numSincePrevious = 0;
				
			} catch (BadBlock br) {
				if(br.isBadBlockNum()) {
					numBadBlockNum++;
				} else if(br.isBadState()) {
					numBadState++;
				} else if(br.isBadType()) {
					numBadType++;
				} else if(br.isBadSourceLen()) {
					numBadSourceLen++;
				} else if(br.isBadBackupLen()) {
					numBadBackupLen++;
				} else if(br.isBadBackupPos()) {
					numBadBackupPos++;
				} else if(br.isBadBlockNumSequence()) {
					numBadSequence++;
				} 
				// Every BadBlock, whatever its flag, removes the current record, and the window
				// keeps its previous values.
				bmf.removeBlockForRecordNumber(recordNum);
				numBlocksRemoved++;
			} 
		} 
		Level lvl = numBlocksRemoved > 0 ? Level.WARNING : Level.INFO;
		log.log(
			lvl,
			"DONE verifying BMF" 
			+ " - time(ms)=" + st.stop() 
			+ ", numRecords=" + numRecords 
			+ ", numBlocks=" + numBlocks
			+ ", numBlocksRemoved=" + numBlocksRemoved
			+ ", numBadBlockNum=" + numBadBlockNum
			+ ", numBadState=" + numBadState
			+ ", numBadType=" + numBadType 
			+ ", numBadSourceLen=" + numBadSourceLen
			+ ", numBadBackupLen=" + numBadBackupLen
			+ ", numBadBackupPos=" + numBadBackupPos
			+ ", numBadSequence=" + numBadSequence
			+ ", numOutOfOrder=" + numOutOfOrder
			+ ", numAnomalies=" + numAnomalies 
			+ ", " + bmf
		);
		
		return numBlocksRemoved;
	}
	
	
	/**
	 * Scans forward from the record after the jump for the first record that is not removed and
	 * passes confirmation. Returning normally accepts the jump. Throwing a sequence BadBlock makes
	 * verify remove the jumping block and count it under numBadSequence. Unlike verify, it calls
	 * only check on the control, never increment.
	 */
	private static void confirmJump(IBlockManifest bmf, ProgressControl control, BlockRecord block, long recordNum, long numRecords) throws IOException, BadBlock {
		File path = bmf.getPath();
		long blockNumber = block.getBlockNumber();
		long numRemoved = 0;
		
		recordNum++;
		for(; recordNum < numRecords; recordNum++) {
			
			if(control != null) {
				control.check();
			}
			
			BlockRecord testBlock = bmf.getBlockRecordForRecordNum(recordNum);
			// Removed records widen the allowed window by one each, because block numbers may have
			// been skipped there.
			if(testBlock.isRemoved()) {
				numRemoved++;
				continue;
				
			} else {
				try {
					BlockConfirmation.confirmBlock(testBlock, recordNum, path);
				} catch(BadBlock br) {
					/**
					 * Continue looking for a good block
					 */
					continue;
				}
			}
			
			long testBlockNumber = testBlock.getBlockNumber();
			// Example: the jump block is 1000 and one removed record sits before the next good
			// one. That block must be above 1000 and below 1101.
			boolean valid = testBlockNumber > blockNumber && testBlockNumber < blockNumber + numRemoved + 100
				? 
					true : false;
			if(!valid) {
				if(log.isLoggable(Level.FINER))log.finer("confirmJump: WARNING> INVALID block sequence! block=" + block + ", testBlock=" + testBlock + "; " + path);
				throw new BadBlock().setBadBlockNumSequence(true);
			}
			
			/**
			 * Found good block ahead with valid block number, the sequence is ok 	
			 */
			return;

		}
		
		/**
		 * Didn't find a good recordNumber after this one
		 */ 
	}
		
	
}
