package com.renrilin.backup.save.delta;

import com.renrilin.crypto.MD5Value;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TLongHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * A collection of blocks. Provides a number of utility methods for working with the collection as well. Internal block
 * numbers are tracked to allow fast lookups of blocks appearing in the same order in the stream with the previous
 * version; when a block isn't found in a next-in-stream fast lookup table, then the latest block list can be checked
 * for existence with the supplied block number.
 */
public final class ExistingBlocks {
	private final static Comparator<BlockLengthCount> COUNT_COMPARATOR = new CountComparator();
	private final static Comparator<Integer> SIZE_COMPARATOR = new SizeComparator();

	/**
	 * The previous version's blocks in file order, of every size, used for sequence tracking.
	 */
	private final ArrayList<ExistingBlock> previousBlockList;
	private final TLongHashSet previousBlockNumbers;
	private final TIntObjectHashMap<BlockLengthCount> counts = new TIntObjectHashMap<BlockLengthCount>();
	private final int minimumBlockSize;
	private final int numberOfBlockSizes;
	private int index;
	/**
	 * tempIndex and expectedBlockNum hold a pending advance set by getNextBlock(long); -1 means
	 * none.
	 */
	private int tempIndex = -1;
	private long expectedBlockNum = -1;
	
	/**
	 * @param latestBlockList block numbers for the latest file
	 * @param minimumBlockSize the minimum block size
	 * @param numberOfBlockSizes the number of block sizes to support (and has results returned by this class) 
	 */
	public ExistingBlocks(final long latestBlockList[], final int minimumBlockSize, final int numberOfBlockSizes) {
		// Duplicates collapse, so getNumberOfDistinctBlocks counts each number once.
		previousBlockNumbers = new TLongHashSet(latestBlockList);
		previousBlockList = new ArrayList<ExistingBlock>(latestBlockList.length);
		this.minimumBlockSize = minimumBlockSize;
		this.numberOfBlockSizes = numberOfBlockSizes;
	}

	public final int getNumberOfDistinctBlocks() {
		return previousBlockNumbers.size();
	}

	public final void addExistingBlock(
		final long blockNumber, final int blockSize, final MD5Value strongChecksum) {
		previousBlockList.add(new ExistingBlock(blockNumber, blockSize, strongChecksum));

		// Blocks under the minimum size stay in the sequence list but never become candidate
		// sizes.
		if (blockSize < minimumBlockSize) {
			return;
		}
		
		BlockLengthCount blc = counts.get(blockSize);
		if (blc == null) {
			blc = new BlockLengthCount(blockSize);
			counts.put(blockSize, blc);
		}

		blc.count++;
	}

	/**
	 * Find the next block in the previous block list. Starts from the current index (0 initially), and stops if
	 * the block is found. If the block is found, the tempIndex value is set, so that when it is accepted, the
	 * index is set to the tempIndex. If the block is not found, the index isn't changed, allowing the
	 * next block call to resume from the previous pointer.
	 * If the expectedBlockNum is set, this method will use that before looking for the blockNumber in the collection.
	 * 
	 * @param blockNumber The block number to find
	 * @return the next block if blockNumber is the expected block number, otherwise null.
	 */
	final ExistingBlock getNextBlock(final long blockNumber) {
		// are we looking for the expected next block number? If so, remove the pending
		// values and just get next block
		if (expectedBlockNum == blockNumber) {
			// Example: list 10, 11, 12, 13. A match on 11 sets tempIndex 3 and expects 12, but
			// returns null. A match on 12 then returns 13 and leaves index at 4.
			index = tempIndex;
			tempIndex = -1;
			expectedBlockNum = -1;
			return getNextBlock();
		}

		// Numbers absent from the previous version cannot start a sequence.
		if (!previousBlockNumbers.contains(blockNumber)) {
			return null;
		}

		final int size = previousBlockList.size();
		// Scans forward from index only, so the first occurrence at or after it wins.
		for (int i = index; i < size; i++) {
			final ExistingBlock existing = previousBlockList.get(i);
			if (existing.blockNumber == blockNumber) {
				// we're probably going to work on the next block, so save that position
				tempIndex = i + 2;
				// let's figure out what the # of the next block is...	
				int nextInd = i + 1;
				if (previousBlockList.size() > nextInd) {
					expectedBlockNum = previousBlockList.get(nextInd).blockNumber;
				}
				break;
			}
		}

		// Returns null even when found; a block comes back only on the next, expected match.
		return null;
	}

	/**
	 * Gets the next available block and advances the index past it.
	 * 
	 * @return null if there is no more existing blocks
	 */
	final ExistingBlock getNextBlock() {
		return previousBlockList.size() > index ? previousBlockList.get(index++) : null;
	}

	/**
	 * Returns up to numberOfBlockSizes sizes with the most blocks, ordered largest first, or an
	 * empty set if none were counted. A new set is built each call, so callers may add to it.
	 * Among equal counts, which sizes survive the cut depends on map order.
	 */
	final TreeSet<Integer> getBlockSizes() {
		final TreeSet<Integer> sortedSize = new TreeSet<Integer>(SIZE_COMPARATOR);
		if (counts != null && !counts.isEmpty()) {
			List<BlockLengthCount> sortedCounts = Arrays.asList(
				counts.getValues(new BlockLengthCount[counts.size()]));
			Collections.sort(sortedCounts, COUNT_COMPARATOR);
			final int num = sortedCounts.size();
			final int numToKeep = numberOfBlockSizes;
			sortedCounts = sortedCounts.subList(0, (num > numToKeep ? numToKeep : num));
			for (BlockLengthCount blc : sortedCounts) {
				sortedSize.add(blc.blockLength);
			}
		}
		return sortedSize;
	}

	static final class ExistingBlock {
		final long blockNumber;
		final int blockSize;
		final MD5Value strongChecksum;

		public ExistingBlock(final long blockNumber, final int blockSize, final MD5Value strongChecksum) {
			this.blockNumber = blockNumber;
			this.blockSize = blockSize;
			this.strongChecksum = strongChecksum;
		}

		public String toString() {
			final StringBuilder buffer = new StringBuilder();
			buffer.append("ExistingBlock[");
			buffer.append("blockNumber = ").append(blockNumber);
			buffer.append(", blockSize = ").append(blockSize);
			buffer.append(", strongChecksum = ").append(strongChecksum);
			buffer.append("]");
			return (buffer.toString());
		}
	}

	private static class BlockLengthCount {
		private int count;
		private final Integer blockLength;

		public BlockLengthCount(final Integer blockLength) {
			this.blockLength = blockLength;
		}

		public String toString() {
			return blockLength + ":" + count;
		}
	}

	/**
	 * Descending by count.
	 */
	private static class CountComparator implements Comparator<BlockLengthCount> {
		public int compare(final BlockLengthCount o1, final BlockLengthCount o2) {
			final int firstVal = o1.count;
			final int secondVal = o2.count;
			return (secondVal < firstVal ? -1 : (secondVal == firstVal ? 0 : 1));
		}
	}

	/**
	 * Descending, so TreeSet.first() is the largest size.
	 */
	private static class SizeComparator implements Comparator<Integer> {
		public int compare(final Integer o1, final Integer o2) {
			final int firstVal = o1;
			final int secondVal = o2;
			return (secondVal < firstVal ? -1 : (secondVal == firstVal ? 0 : 1));
		}
	}
}
