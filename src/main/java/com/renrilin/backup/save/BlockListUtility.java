package com.renrilin.backup.save;

import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.LangUtils;

import gnu.trove.TLongArrayList;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Methods for compressing and decompressing lists of blocks. For example, instead of including 100 consecutive
 * blocks, we instead store it as a range: "link block 0 to 99." This helps us save memory and disk.
 * 
 */
public final class BlockListUtility {
    private static final Logger log = Logger.getLogger(BlockListUtility.class.getName());
    /**
     * A range costs two longs, so only runs longer than two blocks (three or more) are stored as
     * ranges. Shorter runs are written as plain block numbers.
     */
    private static final int MIN_RANGE_SIZE = 2;

    /**
     * Given an old block list and a new one, build out an instructions list which tells how to generate the new based
     * off of the old.
     */
    public static final long[] buildInstructions(long[] oldBlockList, long[] newBlockList) {
        // With no old list, the new list itself is returned as the instructions. This works
        // because every non-negative value is read back as a direct block number.
        if (oldBlockList == null) {
            return newBlockList;// all new blocks
        } else {
            InstructionBuilder builder = new InstructionBuilder(oldBlockList, newBlockList);
            return builder.buildInstructions();
        }
    }

    /**
     * Take an old list and a series of instructions and build a new list.
     * 
     * The instructions array consists of alternating selections that tell whether to pull a series of blocks from the
     * old list(ranges) or if to store a series of new block numbers. A range instruction always starts with a negative
     * number that indicates where to start the range - (index+1). This is necessary because 0 is a valid block index,
     * yet 0 is also 0 no matter if it is positive or negative and our distinction is made by sign in this case.</br>
     * Ranges are always stored as a 2 element item, the next number in the list after the start index being the count.
     * 
     */
    public static final long[] buildBlockList(long[] oldBlockList, long[] instructions) {
        BlockListBuilder builder = new BlockListBuilder(oldBlockList, instructions);
        return builder.buildBlockList();
    }

    private static final class InstructionBuilder {
        long[] oldBlockList;
        long[] newBlockList;
        private final TLongArrayList instructions = new TLongArrayList();// the instructions itself
        int newIndex;// current index of the source (new) block list
        int oldIndex;// old start for the current match
        int matchStart = -1;// new start for the current match
        int matchCount;// length of current match

        public InstructionBuilder(long[] oldBlockList, long[] newBlockList) {
            this.oldBlockList = oldBlockList;
            this.newBlockList = newBlockList;
        }

        /**
         * Worked example: old [10,11,12,13] and new [10,11,12,13,99] give [-1,4,99]. Here -1,4
         * means copy 4 blocks starting at old index 0, and 99 is a new block.
         */
        private long[] buildInstructions() {
            // loop:
            // if we match, keep matching
            // if we hit a match failure, backup one, and flush either the consecutive matches or the un-matched
            // NEW block

            newIndex = 0;
            while (newIndex < newBlockList.length) {
                if (matchStart == -1) {
                    matchStart = newIndex;
                }
                // The current match cannot be extended to include this block, so flush what has
                // been matched so far.
                if (!match()) {
                    writeInstructions();
                }
                newIndex++;
            }
            // After the loop newIndex equals the length, so this emits only a pending match and
            // never an extra single block.
            writeInstructions();// flush remaining matches or single NEW block

            return instructions.toNativeArray();
        }

        private boolean match() {
            // find the number of consecutive matches
            int numToMatch = (newIndex - matchStart) + 1;

            // Starts at the previous match position. The earliest old position matching n+1 blocks
            // also matches the first n, so it cannot lie before the earliest n-block match. Each
            // new match restarts at 0, so old blocks may be referenced again or out of order.
            for (int i = oldIndex; oldBlockList.length - i >= numToMatch; i++) {
                if (matchOldAndNew(i, matchStart, numToMatch)) {
                    oldIndex = i;
                    matchCount = numToMatch;
                    return true;
                }
            }
            return false;
        }

        private boolean matchOldAndNew(int oldStart, int newStart, int len) {
            for (int i = 0; i < len; i++) {
                if (oldBlockList[oldStart + i] != newBlockList[newStart + i]) {
                    return false;
                }
            }
            return true;
        }

        private void writeInstructions() {
            if (matchCount > 0) {
                // matched one or more blocks
                if (matchCount > MIN_RANGE_SIZE) {
                    writeRange();
                } else {
                    writeBlocks();
                }
                // Steps back so the outer newIndex++ revisits the block that broke the match and
                // makes it the start of a new match.
                newIndex--;// put back one
            } else {
                // single un-matched NEW block
                if (newIndex < newBlockList.length) {
                    instructions.add(newBlockList[newIndex]);
                }
            }
            reset();
        }

        private void reset() {
            oldIndex = 0;
            matchStart = -1;
            matchCount = 0;
        }

        private void writeBlocks() {
            for (int i = 0; i < matchCount; i++) {
                instructions.add(newBlockList[matchStart + i]);
            }
        }

        private void writeRange() {
            // Stored as -(index+1) so that index 0 is still negative; for example, index 0 becomes
            // -1 and index 5 becomes -6.
            instructions.add(-oldIndex - 1);
            instructions.add(matchCount);

            if (oldIndex + matchCount > oldBlockList.length) {
                String msg = "Range instruction goes beyond length of list! - oldIndex=" + oldIndex + ", matchCount=" + matchCount + ", oldBlockList=" + LangUtils.toString(oldBlockList) + ", newBlockList" + LangUtils.toString(newBlockList) + ", newIndex=" + newIndex + ", matchStart=" + matchStart + ", instructions=" + instructions;
                log.log(Level.WARNING, msg, new DebugException(msg));
            }
        }

    }

    private static final class BlockListBuilder {
        long[] instructions;
        private final TLongArrayList blockList = new TLongArrayList();
        private final TLongArrayList oldBlocks;

        public BlockListBuilder(long[] oldBlockList, long[] instructions) {
            this.instructions = instructions;
            this.oldBlocks = new TLongArrayList(oldBlockList);
        }

        private long[] buildBlockList() {
            for (int i = 0; i < instructions.length; i++) {
                long instruction = instructions[i];
                if (instruction < 0) {
                    // we have a range instruction
                    int oldStartIndex = (int) -(instruction + 1);
                    // A negative value in the last slot has no count after it, so this read throws
                    // ArrayIndexOutOfBoundsException outside the wrapping try below.
                    int runCount = (int) instructions[++i];
                    try {
                        addRange(oldStartIndex, runCount);
                    } catch (RuntimeException e) {
                        throw new DebugRuntimeException("DEBUG BlockListUtility.buildBlockList(): instructions.length=" + instructions.length + ", i=" + i + ", instruction=" + instruction + ", oldStartIndex=" + oldStartIndex + ", runCount=" + runCount + ", oldBlocks=" + oldBlocks + ", instructions=" + Arrays.toString(instructions) + ", blockList=" + blockList, e);
                    }
                } else {
                    // it's a direct block number
                    blockList.add(instruction);
                }
            }
            return blockList.toNativeArray();
        }

        private void addRange(int startIndex, int num) {
            for (int i = 0; i < num; i++) {
                try {
                    blockList.add(oldBlocks.get(startIndex + i));
                } catch (RuntimeException e) {
                    throw new DebugRuntimeException("DEBUG BlockListUtility.addRange(): startIndex=" + startIndex + ", num=" + num + ", i=" + i, e);
                }
            }
        }
    }

}
