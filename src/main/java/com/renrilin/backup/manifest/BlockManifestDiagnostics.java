package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Throttler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Get information about a BMF. Optionally, also verify backup data file checksums.
 */
public final class BlockManifestDiagnostics {
	
	private static final Logger log = Logger.getLogger(BlockManifestDiagnostics.class.getName());
	
	/**
	 * A block whose backup length is exactly this value is counted as bad compression.
	 */
	private static final long BAD_BLOCK_BACKUP_LENGTH = 524360L;
	
	private final long guid;
	private final IBlockManifest bmf;
	private final boolean sourceSide;
	
	private long numRecords;
	private int numRemoved;
	private long numBlocks;
	private long numValid;
	private long numBytes;
	
	private int numNegative;
	private long numBadSourceLength;
	private long numBadBackupLength;
	private long numBadDataFilePos;
	private long numFailedChecksum;
	
	private ArrayList<Sequence> list = new ArrayList<Sequence>();
	
	private boolean dumpToCSV;
	private boolean verifyChecksums;
	private final MD5 md5 = new MD5();
	
	private Throttler.ThrottlerInstance throttlerInstance;
	
	private DuplicateBlockCache duplicateBlockCache;
	
	/**
	 * Constructor.
	 * 
	 * @param guid
	 * @param bmf
	 */
	public BlockManifestDiagnostics(long guid, IBlockManifest bmf) {
		this.guid = guid;
		this.bmf = bmf;
		this.sourceSide = this.bmf instanceof ISourceBlockManifest;
	}
	
	/**
	 * Dump block records to a CSV file.
	 * 
	 * @param dumpToCSV
	 */
	public void setDumpToCSV(boolean dumpToCSV) {
		this.dumpToCSV = dumpToCSV;
	}
	
	/**
	 * Verify block checksums against backup data files.
	 * 
	 * @param verify
	 */
	public void setVerifyChecksums(boolean verify) {
		// Source-side manifests have no backup data to read, so verification is refused.
		if (verify && sourceSide) throw new RuntimeException(ld("Can't verify block checksums on source-side!"));
		this.verifyChecksums = verify;
	}
	
	/**
	 * Instance to throttle block record reading.
	 * 
	 * @param instance
	 */
	public void setThrottlerInstance(Throttler.ThrottlerInstance instance) {
		this.throttlerInstance = instance;
	}
	
	private final void throttle() {
		if (throttlerInstance != null) throttlerInstance.throttle();
	}
	
	/**
	 * Track blocks processed and check for duplicates in other archives.
	 * 
	 * @param cache
	 */
	public void setDuplicateBlockCache(DuplicateBlockCache cache) {
		if (sourceSide) throw new RuntimeException(ld("Can't check for duplicate blocks on source-side!"));
		this.duplicateBlockCache = cache; 
		// Each diagnostics instance counts as a new archive in the shared cache. This call resets
		// the cache's per-archive counters, so the cache must be set before diagnose().
		this.duplicateBlockCache.setCurrentGuid(guid);
        SystemProperties.logMemory("BlockManifestDiagnostics- numBlocks=" + cache.getNumBlocks(), Level.FINE);
	}
	
	/**
	 * Perform diagnostics. Verify checksums if setVerifyChecksums() first.
	 */
	public void diagnose() {
		try {
			String parent;
			File path = bmf.getPath();
			if (path.isDirectory())
				parent = path.getPath();
			else
				parent = path.getParent();
			// These marker files are only reported in the log and do not change how records are
			// checked.
			boolean ind4to5 = new File(parent+"/"+".4to5ind").exists();
			boolean ind5to6 = new File(parent+"/"+".5to6ind").exists();
			boolean ind6to7 = new File(parent+"/"+".6to7ind").exists();
			
			log.fine(ld("Start diagnosing BMF - ind4to5="+ind4to5+", ind5to6="+ind5to6+", ind6to7="+ind6to7));
			Stopwatch st = new Stopwatch();
			FileOutputStream out = null;
			
			if (dumpToCSV) {
				// e.g. "cpbmf.1234567890.csv"
				out = new FileOutputStream(parent+"/"+"cpbmf"+"."+System.currentTimeMillis()+".csv");
				// The header goes out before any record lines. Every record is then written,
				// including removed and invalid ones.
				bmf.dumpHeader(null,out);
			}
			
			numRecords = bmf.getNumRecords();
			log.fine(ld("numRecords="+numRecords));
			
			for (long recordNum=0; recordNum<numRecords; recordNum++) {
				// Progress is logged every 100000 records, starting with record 0.
				if (recordNum % 100000 == 0) log.fine(ld("... diagnosing BMF "+recordNum));
				BlockRecord block = bmf.getBlockRecordForRecordNum(recordNum);
				diagnoseBlock(recordNum,block);
				if (dumpToCSV && out != null) {
					out.write((block.toBMFRecordString()+"\n").getBytes());
				}
				// The throttle runs once per record, removed ones included.
				throttle();
			}
			st.stop();
			
			Summary s = getSequenceSummary();
			
			// suspect if blocks are out of order or more than one "missing" gap
			String status = "";
			if (getNumInvalid() > 0) status += " INVALID";
			if (s.numOutOfOrder > 0 || s.numSkipsUp > 1) status += " SUSPECT";
			if (s.numBlocksLost > 0) status += " BLOCKS_LOST";
			// For example, invalid and suspect results give " PROBLEM ( INVALID SUSPECT)".
			if ("".equals(status))
				status = " PASSED";
			else
				status = " PROBLEM ("+status+")";
			
			log.info(ld("DONE diagnosing BMF! "+st+" *"+status+" * 4to5="+ind4to5+", "+this+"; "+bmf));
			
			if (duplicateBlockCache != null) {
				duplicateBlockCache.logManifestStats();
			}
			
			if (out != null) {
				out.flush();
				out.close();
			}
		}
		catch (IOException e) {
			DebugException d = new DebugException("Exception diagnosing BMF! bmf="+bmf+", "+e,e);
			log.log(Level.WARNING,d.getMessage(),d);
		}
	}
	
	private void diagnoseBlock(long recordNum, BlockRecord block) throws IOException
	{
		long blockNumber = block.getBlockNumber();
		
		if (block.isRemoved()) {
			numRemoved++;
			return;
		}
		
		// count every block that is not removed
		numBlocks++;
		
		try {
			BlockConfirmation.confirmBlock(block,recordNum,bmf.getPath()); // get exception if bad
			// Only blocks that pass confirmation reach the duplicate cache.
			if (block instanceof BackupBlock && duplicateBlockCache != null) {
				duplicateBlockCache.addBlock((BackupBlock)block);
			}
		}
		catch (BlockConfirmation.BadBlock br) {
			// A BadBlock that matches none of these flags is still counted in numBlocks but adds
			// to no invalid counter.
			if (br.isBadBlockNum())
				numNegative++;
			else if (br.isBadSourceLen())
				numBadSourceLength++;
			else if (br.isBadBackupLen())
				numBadBackupLength++;
			else if (br.isBadBackupPos())
				numBadDataFilePos++;
			return;
		}
		
		numValid++;
		Sequence s = getSeq(blockNumber);
		s.add(block);
		
		// verify block data checksum if needed
		if (block instanceof BackupBlock) {
			BackupBlock bb = (BackupBlock)block;
			numBytes += bb.getBackupLength(); // track amount of total backup data
			if (!sourceSide && verifyChecksums) {
				// Checksums are only checked when the manifest is also an archive that can return
				// block data. Otherwise verifyChecksums has no effect.
				if (bmf instanceof IBlockArchive) {
					@SuppressWarnings("resource") BackupData backupData = ((IBlockArchive)bmf).getBackupData(((BackupBlock)bb).getBlockNumber());
					byte[] data = backupData.getDataBuffer().array();
					md5.init();
					md5.update(data);
					if (!ByteArray.equals(bb.getBackupChecksum().array(),md5.getValue())) {
						log.finer(ld("WARNING> BLOCK CHECKSUM FAILED! "+block));
						numFailedChecksum++;
					}
				}
			}
		}
	}
	
	public long getNumInvalid() {
		// Removed records are not invalid. Checksum failures are counted only when verification
		// ran.
		return numNegative + numBadSourceLength + numBadBackupLength + numBadDataFilePos + numFailedChecksum;
	}
	
	private final Sequence getSeq(long blockNumber)
	{
		// a block belongs to an existing sequence if it lies after its start
		// and no more than 100 past its end
		for (Sequence s : list) {
			// A block joins the first sequence whose start it exceeds and whose end it is fewer
			// than 100 past. For example, with a sequence spanning 0..50, block 149 joins it but
			// block 150 opens a new one. A block equal to a sequence's start never matches, so a
			// repeated start number always opens a new sequence.
			if (blockNumber > s.start && blockNumber < s.end+100) {
				return s;
			}
		}
		
		Sequence s = new Sequence();
		if (list.size() > 0) {
			Sequence prev = list.get(list.size()-1);
			// This gap is measured from the last sequence created, not the one nearest the block,
			// and it is negative when the block lies below that sequence's end.
			long seqGap = blockNumber - prev.end;
			s.gap = seqGap;
		}
		list.add(s);
		
		return s;
	}
	
	/**
	 * Inner class for representing a sequence of blocks.
	 */
	final class Sequence {
		
		private long gap;
		private long start = -1;
		private long end;
		private long numBlocks;
		private long numHoles;
		private long numOutOfOrder;
		private long largestGap;
		private long numBadCompression;
		private long maxDataFilePos;
		private long numInExistingDataFileRange;
		
		/**
		 * Constructor.
		 */
		public Sequence() {
		}
		
		void add(BlockRecord block) {
			
			long blockNumber = block.getBlockNumber();
			
			if (start == -1) {
				// very first block
				start = blockNumber;
				end = blockNumber;
			}
			else {
				// getSeq only hands over blocks above start, so this throw is reached only by
				// callers that bypass it.
				if (blockNumber <= start) {
					throw new RuntimeException(ld("Invalid blockNumber being added to Sequence!"));
				}
				else if (blockNumber > end) {
					// new size of hole
					long gap = blockNumber-1-end;
					if (gap > largestGap) {
						largestGap = gap;
					}
					// set overall gap
					numHoles += gap;
					// set new end value
					end = blockNumber;
				}
				else {
					// block is at or before end
					numOutOfOrder++;
				}
			}
			
			// add one to number of blocks in this sequence
			numBlocks++;
			if (block instanceof BackupBlock) {
				BackupBlock bb = (BackupBlock)block;
				long backupLength = bb.getBackupLength();
				long backupPos = bb.getBdfPosition();
				// This local end is the data file end of this block and shadows the sequence end.
				// maxDataFilePos keeps the last block's value, so each block is compared only with
				// the block added just before it in this sequence.
				long end = (backupPos + backupLength);
				if (end <= maxDataFilePos) {
					log.finer(ld("WARNING> INVALID data file position within previous range! "+block));
					numInExistingDataFileRange++;
				}
				maxDataFilePos = end;
				if (backupLength == BAD_BLOCK_BACKUP_LENGTH) {
					log.finer(ld("WARNING> BAD COMPRESSION block! "+block));
					numBadCompression++;
				}
			}
		}
		
		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder();
			buffer.append("Sequence[");
			buffer.append("gap = ").append(gap);
			buffer.append(", start = ").append(start);
			buffer.append(", end = ").append(end);
			buffer.append(", numBlocks = ").append(numBlocks);
			buffer.append(", numHoles = ").append(numHoles);
			buffer.append(", numOutOfOrder = ").append(numOutOfOrder);
			buffer.append(", largestGap = ").append(largestGap);
			if (!sourceSide) {
				buffer.append(", numBadCompression = ").append(numBadCompression);
				buffer.append(", maxDataFilePos = ").append(maxDataFilePos);
				buffer.append(", numInExistingDataFileRange = ").append(numInExistingDataFileRange);
			}
			buffer.append("]");
			return buffer.toString();
		}
	}
	
	/**
	 * Return summary of sequences.
	 * 
	 * @return
	 */
	public Summary getSequenceSummary() {
		// The summary is computed once from the current sequences and does not follow later
		// changes.
		return this.new Summary();
	}
	
	/**
	 * Inner class for representing aggregation of sequence information.
	 */
	public final class Summary {
		
		public long numSequences;
		public long numBlocks;
		public long numHoles;
		public long numOutOfOrder;
		public long numBadCompression;
		public long numInExistingDataFileRange;
		public long numSkipsUp;
		public long numBlocksLost;
		
		Summary() {
			numSequences = list.size();
			long currentEnd = -1;
			for (Sequence s : list) {
				numBlocks += s.numBlocks;
				numHoles += s.numHoles;
				numOutOfOrder += s.numOutOfOrder;
				numBadCompression += s.numBadCompression;
				numInExistingDataFileRange += s.numInExistingDataFileRange;
				// Only sequences holding more than two blocks count as skips up, so one or two
				// stray blocks never make the result SUSPECT.
				if (s.numBlocks > 2) numSkipsUp++;
				// Sequences are walked in creation order. One that starts at or before the end of
				// the last accepted sequence has all its blocks counted as lost. For example, a
				// repeat of block 0 after a sequence 0..500 opens a new sequence starting at 0,
				// and that sequence is lost. Starting currentEnd at -1 lets a first sequence
				// beginning at 0 be accepted.
				if (s.start > currentEnd)
					currentEnd = s.end;
				else
					numBlocksLost += s.numBlocks;
			}
		}
		
		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Summary[");
			buffer.append("numSequences = ").append(this.numSequences);
			buffer.append(", numBlocks = ").append(this.numBlocks);
			buffer.append(", numHoles = ").append(this.numHoles);
			buffer.append(", numOutOfOrder = ").append(this.numOutOfOrder);
			if (!sourceSide) {
				buffer.append(", numBadCompression = ").append(this.numBadCompression);
				buffer.append(", numInExistingDataFileRange = ").append(this.numInExistingDataFileRange);
			}
			buffer.append(", numSkipsUp = ").append(this.numSkipsUp);
			buffer.append(", numBlocksLost = ").append(this.numBlocksLost);
			buffer.append("]");
			return buffer.toString();
		}
	}
	
	private final String ld(String msg)
	{
		return "Diagnostics: "+guid+"; "+msg;
	}
	
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("BlockManifestDiagnostics[");
		buffer.append("guid = ").append(guid);
		buffer.append(", numRecords = ").append(numRecords);
		buffer.append(", numBlocks = ").append(numBlocks);
		buffer.append(", numValid = ").append(numValid);
		if (!sourceSide) buffer.append(", numBytes = ").append(numBytes);
		buffer.append(", numInvalid = ").append(getNumInvalid());
		buffer.append(", numRemoved = ").append(numRemoved);
		buffer.append(", numNegative = ").append(numNegative);
		buffer.append(", numBadSourceLength = ").append(numBadSourceLength);
		if (!sourceSide) {
			buffer.append(", numBadBackupLength = ").append(numBadBackupLength);
			buffer.append(", numBadDataFilePos = ").append(numBadDataFilePos);
			if (verifyChecksums) buffer.append(", numFailedChecksum = ").append(numFailedChecksum);
		}
		buffer.append(", Sequences: ").append(getSequenceSummary());
		// Per-sequence lines are added only when FINE logging is enabled.
		if (log.isLoggable(Level.FINE)) {
			for (Sequence s : list) {
				buffer.append("\n").append(s);
			}
		}
		buffer.append("]");
		return buffer.toString();
	}
	
	/**
	 * Track block MD5 hash and existence in other backup "archives" than the current one.
	 */
	public final static class DuplicateBlockCache {
		
		private final HashMap<MD5Value,Value> blocks; // map MD5Value as key to Value ("archive #" & count in same archive & count in other archives)
		private long currentGuid; // tracked for logging only
		/**
		 * This starts at 0 and becomes 1 on the first setCurrentGuid. Being a short, it wraps
		 * negative after 32767 archives.
		 */
		private short archiveNumber; // key to track scans of blocks for different archives (incremented per setCurrentGuid())
		private long totalBlocks; // total blocks
		private long totalBytes; // total bytes
		private int archiveBlocks; // total blocks in archive
		private long archiveBytes; // total bytes in archive
		private int countInSame; // number of blocks duplicated in same archive (tracked below again in Value)
		private long bytesInSame; // bytes duplicated in same archive (tracked below again in Value)
		private int countInDifferent; // number of blocks duplicated in different archive (tracked below again in Value)
		private long bytesInDifferent; // bytes duplicated in different archive (tracked below again in Value)
		
		public DuplicateBlockCache() {
			int initialCapacity = SystemProperties.getOptionalInt("bmd.initialCapacity", 100000);
			float loadFactor    = 0.75f;
			try {
                String loadFactorStr = SystemProperties.getOptional("bmd.loadFactor", "0.75");
                // An unparsable value is printed and the default 0.75 is kept. HashMap still
                // rejects a capacity below zero or a factor that is not positive.
                loadFactor = Float.valueOf(loadFactorStr).floatValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
            log.info("DuplicateBlockCache: initialCapacity="+initialCapacity+", loadFactor="+loadFactor);
			this.blocks = new HashMap<MD5Value,Value>(initialCapacity,loadFactor);
		}
		
		public void setCurrentGuid(long currentGuid) {
			this.currentGuid = currentGuid;
			this.archiveNumber++;
			this.archiveBlocks = 0;
			this.archiveBytes = 0;
			this.countInSame = 0;
			this.bytesInSame = 0;
			this.countInDifferent = 0;
			this.bytesInDifferent = 0;
		}
		
		public final void addBlock(BackupBlock block) {
			archiveBlocks++;
			totalBlocks++;
			int backupLen = block.getBackupLength();
			archiveBytes += backupLen;
			totalBytes += backupLen;
			MD5Value key = block.getSourceStrongChecksum();
			Value value = blocks.get(key);
			if (value == null) {
				// countInSame starts at 1 for the first copy. It is not raised when the block
				// first appears in a later archive, so it only grows on repeats within an archive.
				// backupLen is kept from the first copy seen.
				blocks.put(key, new Value(backupLen,(short)1,1,archiveNumber));
			}
			else {
				// Value.archiveNumber is the last archive the block was seen in, so this test
				// tells a repeat in the current archive from a first sighting in a new one.
				if (archiveNumber == value.archiveNumber) {
					// we are still in same archive
					countInSame++;
					bytesInSame += backupLen;
					value.countInSame++;
					if (value.first) {
						value.numWithSame++;
						value.first = false;
					}
					if (log.isLoggable(Level.FINER)) {
						log.finer("Found existing block in same archive! "+block+"; value="+blocks.get(key));
					}
				} else {
					// we are not in same archive
					countInDifferent++;
					bytesInDifferent += backupLen;
					value.countInDifferent++;
					value.archiveNumber = archiveNumber; // reset current archive num
					value.first = true; // reset so only report numbers in same as first "same" block in a new archive
					if (log.isLoggable(Level.FINER)) {
						log.finer("Found existing block in different archive! "+block+"; value="+blocks.get(key));
					}
				}
			}
		}
		
		public final int getNumBlocks() {
			// This is the number of distinct source checksums seen across all archives.
			return blocks.size();
		}
		
		public void logManifestStats() {
			// These counters cover only the archive since the last setCurrentGuid.
			log.info("= DUPLICATE BLOCK STATS: currentGuid="+currentGuid+", archiveBlocks="+archiveBlocks+
					", archiveBytes="+archiveBytes+", countInSame="+countInSame+", bytesInSame="+bytesInSame+
					", countInDifferent="+countInDifferent+", bytesInDifferent="+bytesInDifferent+", archiveNumber="+archiveNumber);
		}
		
		public void logOverallStats() {
			int numBlocks = blocks.size();
			long numBytes = 0;
			int numDuplicatesInSame = 0;
			int numDuplicatesInDifferent = 0;
			long bytesDuplicatedAcrossSame = 0;
			long bytesDuplicatedAcrossDifferent = 0;
			int numExtra;
			for (Value value : blocks.values()) {
				numBytes += value.backupLen;
				if (value.countInSame > 1) {
					numDuplicatesInSame++;
					// For example, a block stored three times in one archive has countInSame 3 and
					// numWithSame 1, so 2 extra copies are counted here.
					numExtra = value.countInSame-value.numWithSame; // don't count extra backups of previous backup archives! (if it is in different in a previous count, don't count it here again!)
					bytesDuplicatedAcrossSame += value.backupLen*(numExtra);
				}
				if (value.countInDifferent > 1) {
					numDuplicatesInDifferent++;
					// For example, a block found in 3 archives adds 2 times its backupLen.
					bytesDuplicatedAcrossDifferent += value.backupLen*(value.countInDifferent-1);
				}
			}
			log.info("==== OVERALL DUPLICATE BLOCK STATS: numUniqueBlocks="+numBlocks+", numUniqueBytes="+numBytes+
					", totalBlocks="+totalBlocks+", totalBytes="+totalBytes+", numDuplicatesInSame="+numDuplicatesInSame+", bytesDuplicatedAcrossSame="+bytesDuplicatedAcrossSame+
					", numDuplicatesInDifferent="+numDuplicatesInDifferent+", bytesDuplicatedAcrossDifferent="+bytesDuplicatedAcrossDifferent+
					", archiveNumber="+archiveNumber);
		}
		
		private final class Value {
			
			private final int backupLen;
			private short countInDifferent;
			private int countInSame;
			private short archiveNumber;
			private boolean first = true; // used to track whether block has yet to be counted for current archive
			private short numWithSame; // number of archives in which this block had a duplicate within the same archive
			
			public Value(int backupLen, short countInDifferent, int countInSame, short archiveNumber) {
				this.backupLen = backupLen;
				this.countInDifferent = countInDifferent;
				this.countInSame = countInSame;
				this.archiveNumber = archiveNumber;
			}
			
			@Override
			public String toString() {
				StringBuilder buffer = new StringBuilder();
				buffer.append("BMFTool.Dup.Value[");
				buffer.append("backupLen = ").append(this.backupLen);
				buffer.append(", countInDifferent = ").append(this.countInDifferent);
				buffer.append(", countInSame = ").append(this.countInSame);
				buffer.append(", archiveNumber = ").append(this.archiveNumber);
				buffer.append(", first = ").append(this.first);
				buffer.append(", numWithSame = ").append(this.numWithSame);
				buffer.append("]");
				return buffer.toString();
			}
		}
	}
}
