/*
 * Holds serializable progress counters for block compaction. Most counters are adjusted by adding
 * to them and cleared by reset methods. Average block size, scrap percent and approximate scrap
 * size are derived from totalBytes, numBlocks and numBlocksToCompact on each call.
 */
package com.renrilin.backup.manifest;

import com.renrilin.utils.MathUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Date;

public class CompactStats implements Serializable {
	
	/**
	 * Fixed serialization id; changing it makes instances serialized earlier unreadable.
	 */
	private static final long serialVersionUID = -5462476601826133259L;
	
	private long lastCompactTimestamp;	// The time the last compaction was finished
	
	private long numBlocks;				// The number of blocks in the block manifest
	
	private long numBlocksCompleted;	// Just the number completed since the last save
	
	private long numBlocksToCompact;	// The total number of blocks which will be recovered 
	
	private long numBlocksCompacted;	// The number completed in this step
	
	private long numBlocksFailedChecksum;	// Blocks that required a checksum check fail 
	
	private long bytesRemoved;			// Bytes removed by this step 
	
	private long totalBytes;			// totalBytesInBlockArchive + bytesRemoved
	
	private long duration;				// how long, in ms, we've been in this state 
	
	
	public CompactStats() { }
	
	/**
	 * The duration field is not set here and keeps its default of 0.
	 */
	public CompactStats(long lastCompactTimestamp, long numBlocks, long numBlocksCompleted, long numBlocksToCompact, long numBlocksCompacted, long numBlocksFailedChecksum, long bytesRemoved, long totalBytes) {
		this.lastCompactTimestamp = lastCompactTimestamp;
		this.numBlocks = numBlocks;
		this.numBlocksCompleted = numBlocksCompleted;
		this.numBlocksToCompact = numBlocksToCompact;
		this.numBlocksCompacted = numBlocksCompacted;
		this.numBlocksFailedChecksum = numBlocksFailedChecksum;
		this.bytesRemoved = bytesRemoved;
		this.totalBytes = totalBytes;
	}

	public long getLastCompactTimestamp() {
		return lastCompactTimestamp;
	}

	/**
	 * Stamps the current time rather than taking a value, so a stored timestamp can only be
	 * restored through the constructor.
	 */
	public void setLastCompactTimestamp() {
		lastCompactTimestamp = System.currentTimeMillis();
	}

	public long getNumBlocks() {
		return numBlocks;
	}

	public void setNumBlocks(long numBlocks) {
		this.numBlocks = numBlocks;
	}

	public long getNumBlocksCompleted() {
		return numBlocksCompleted;
	}

	/**
	 * Adds the adjustment, which may be negative. resetNumBlocksCompleted sets the count back to
	 * zero.
	 */
	public void appendNumBlocksCompleted(long adjustment) {
		this.numBlocksCompleted += adjustment;
	}
	
	public void resetNumBlocksCompleted() {
		this.numBlocksCompleted = 0;
	}

	public long getNumBlocksToCompact() {
		return numBlocksToCompact;
	}

	public void appendNumBlocksToCompact(long adjustment) {
		this.numBlocksToCompact += adjustment;
	}

	public void resetNumBlocksToCompact() {
		this.numBlocksToCompact = 0;
	}

	public long getNumBlocksCompacted() {
		return numBlocksCompacted;
	}

	public void appendNumBlocksCompacted(long adjustment) {
		this.numBlocksCompacted += adjustment;
	}

	public void resetNumBlocksCompacted() {
		this.numBlocksCompacted = 0;
	}

	public long getNumBlocksFailedChecksum() {
		return numBlocksFailedChecksum;
	}

	/**
	 * Unlike most counters, this one and bytesRemoved have no reset, so they grow until a new
	 * instance is built.
	 */
	public void appendNumBlocksFailedChecksum(long adjustment) {
		this.numBlocksFailedChecksum += adjustment;
	}
	
	public long getBytesRemoved() {
		return bytesRemoved;
	}

	public void appendBytesRemoved(long adjustment) {
		this.bytesRemoved += adjustment;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}
	
	/**
	 * Divides through MathUtils.getRatio, and the cast truncates toward zero. Example: 1,000,000
	 * bytes over 3 blocks gives 333,333.
	 */
	public long getAverageBlockSize() {
		double avg = MathUtils.getRatio(totalBytes, numBlocks);
		return (long) avg;
	}
	
	public String getScrapPercent() {
		// The percent pattern multiplies by 100. Example: 25 blocks to compact out of 200 gives
		// 0.125, shown as 12.5%.
		DecimalFormat per = new DecimalFormat("0.0%");
		double ratio = MathUtils.getRatio(numBlocksToCompact, numBlocks);
		return per.format(ratio);
	}
	
	public long getApproximateScrapSize() {
		long avg = getAverageBlockSize();
		// Reuses the truncated average. Example: 333,333 × 25 gives 8,333,325 bytes.
		return avg * numBlocksToCompact;
	}
	
	public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("CompactStats[");
        buffer.append("lastCompactTimestamp = ").append(tod(lastCompactTimestamp));
        buffer.append(", numBlocks = ").append(numBlocks);
        buffer.append(", numBlocksCompleted = ").append(numBlocksCompleted);
        buffer.append(", numBlocksToCompact = ").append(numBlocksToCompact);
        buffer.append(", numBlocksCompacted = ").append(numBlocksCompacted);
        buffer.append(", numBlocksFailedChecksum = ").append(numBlocksFailedChecksum);
        buffer.append(", bytesRemoved = ").append(bytesRemoved);
        buffer.append(", totalBytes = ").append(totalBytes);
        buffer.append(", avgBlockSize = ").append(getAverageBlockSize());
        buffer.append(", scrapPercent = ").append(getScrapPercent());
        buffer.append(", approxScrapSize = ").append(getApproximateScrapSize());
        buffer.append("]");
        return buffer.toString();
	}
	
	private static final String tod(long tz) {
		// Positive timestamps print as a Date, while 0 or negative values print as the raw number.
		return "" + (tz > 0 ? new Date(tz) : tz);
	}

}
