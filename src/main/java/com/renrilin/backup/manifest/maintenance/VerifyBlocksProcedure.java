/*
 * Checks block numbers one at a time as a Trove procedure, sorting each into good blocks (with a
 * source length) or bad blocks that are missing or marked removed. Results live in two layers:
 * caches kept across batches until reset(), and per-batch sets cleared by resetMyBlocks(). A
 * cached number is copied into the batch result without looking up the manifest again. Any
 * exception stops the iteration by returning false and is kept for getException.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.IBlockArchive;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.io.Control;

import gnu.trove.TLongHashSet;
import gnu.trove.TLongIntHashMap;
import gnu.trove.TLongProcedure;

import java.util.logging.Level;
import java.util.logging.Logger;

final class VerifyBlocksProcedure implements TLongProcedure {
  private static final Logger log = Logger.getLogger(VerifyBlocksProcedure.class.getName());
  /**
   * Caps the good-block cache to bound memory; blocks past the cap are still reported per batch
   * but are looked up again in later batches. The bad-block cache has no cap.
   */
  private static final int MAX_NUM_GOOD_BLOCKS = 1500000;
  private final boolean isBackupTarget;
  private final TLongIntHashMap goodBlocksCache = new TLongIntHashMap();
  private final TLongHashSet badBlocksCache = new TLongHashSet();
  private final Manifest manifest;
  private final boolean trackSourceLength;
  private final IBlockManifest bmf;
  private final TLongIntHashMap myGoodBlocks = new TLongIntHashMap();
  private final TLongHashSet myBadBlocks = new TLongHashSet();
  private Exception e;
  private final Control control;
  /**
   * Set per batch by resetMyBlocks; when true on a non-backup target, each block found invalid is
   * logged as a removal transaction.
   */
  private boolean commit;

  public VerifyBlocksProcedure(final boolean isBackupTarget, final Manifest manifest, final boolean trackSourceLength,
      final Control control) {
    this.isBackupTarget = isBackupTarget;
    this.control = control;
    this.manifest = manifest;
    this.trackSourceLength = trackSourceLength;
    bmf = manifest.getBlockManifest();
  }

  /**
   * Clears both the per-batch results and the cross-batch caches; commit ends false.
   */
  public void reset() {
    resetMyBlocks(false);
    goodBlocksCache.clear();
    badBlocksCache.clear();
  }

  /**
   * Clears the previous batch's exception as well, so getException reflects only this batch.
   */
  public void resetMyBlocks(final boolean commit) {
    myGoodBlocks.clear();
    myBadBlocks.clear();
    e = null;
    this.commit = commit;
  }

  public TLongIntHashMap getMyGoodBlocks() {
    return myGoodBlocks;
  }

  /**
   * Counts bad blocks seen across all batches since reset(), not just the current batch.
   */
  public int getNumBadBlocks() {
    return badBlocksCache.size();
  }

  public TLongHashSet getMyBadBlocks() {
    return myBadBlocks;
  }

  public Exception getException() {
    return e;
  }

  @Override
  public boolean execute(final long blockNumber) {
    try {
      // A control check that throws lands in the catch below, storing the exception and stopping
      // iteration.
      control.check();
      if (goodBlocksCache.contains(blockNumber)) {
        myGoodBlocks.put(blockNumber, goodBlocksCache.get(blockNumber));
      } else if (badBlocksCache.contains(blockNumber)) {
        myBadBlocks.add(blockNumber);
      } else {
        final BlockRecord block;
        // Only an IBlockArchive can return a BackupBlock carrying a source length; otherwise the
        // index record is enough to test presence.
        if (trackSourceLength && (bmf instanceof IBlockArchive)) {
          block = ((IBlockArchive) bmf).getBackupBlock(blockNumber);
        } else {
          block = bmf.getBlockRecordIndex(blockNumber);
        }

        if (block == null || block.isRemoved()) {
          if (log.isLoggable(Level.FINER)) {
            log.finer("BLOCK INVALID! Null or removed! blockNumber=" + blockNumber + ", block=" + block + ", "
                + manifest);
          }
          // Only when committing and not on a backup target is the removal written to the
          // manifest's transaction log.
          if (commit && !isBackupTarget) {
            manifest.getTxLog().commitTransaction(new BlockRemoved(System.currentTimeMillis(), blockNumber));
          }
          addBadBlock(blockNumber);
        } else {
          // Source length is 0 when tracking is off or the record is not a BackupBlock.
          final int srcLen = ((trackSourceLength && block instanceof BackupBlock)) ? ((BackupBlock) block)
              .getSourceLength() : 0;
          addGoodBlock(blockNumber, srcLen);
        }
      }
    } catch (Exception e) {
      // Iteration stops at the first failure; blocks after it in the set are not checked.
      this.e = e;
      return false;
    }
    return true;
  }

  private void addGoodBlock(final long blockNumber, final int sourceLength) {
    if (goodBlocksCache.size() < MAX_NUM_GOOD_BLOCKS) {
      goodBlocksCache.put(blockNumber, sourceLength);
    }
    myGoodBlocks.put(blockNumber, sourceLength);
  }

  private void addBadBlock(final long blockNumber) {
    badBlocksCache.add(blockNumber);
    myBadBlocks.add(blockNumber);
  }

  @Override
  public String toString() {
    final StringBuffer buffer = new StringBuffer();
    buffer.append("VerifyBlocksProcedure[");
    buffer.append("isBackupTarget = ").append(isBackupTarget);
    buffer.append(", #goodBlocks = ").append(goodBlocksCache.size());
    buffer.append(", #myGoodBlocks = ").append(myGoodBlocks.size());
    buffer.append(", #badBlocks = ").append(badBlocksCache.size());
    buffer.append(", #myBadBlocks = ").append(myBadBlocks.size());
    buffer.append(", e = ").append(e);
    buffer.append("]");
    return buffer.toString();
  }
}
