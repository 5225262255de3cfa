/*
 * Maps a 32-bit weak checksum to the block numbers that carry it, using two Trove maps with one
 * shared encoding. The int map holds a single block number directly, or -1 when the checksum has
 * several numbers, and then the object map holds them in an IntegerArray. index, removeFromIndex
 * and getBlockNumbers all read the int map first and consult the array map only on the -1 marker.
 * persist writes both maps to one object stream, and load reads them back in the same order and
 * then deletes the file.
 */
package com.renrilin.backup.manifest;

import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.IntegerArray;

import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntIntProcedure;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectProcedure;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WeakIntIndex implements WeakIndex {
  private static final Logger log = Logger.getLogger(WeakIntIndex.class.getName());
  
  /**
   * Holds one block number per checksum. 0, which Trove returns for a missing key, means unused,
   * and -1 means the numbers live in weakToArrayOfBlockNums.
   */
  private final TIntIntHashMap weakToBlockNum;
  private final TIntObjectHashMap<IntegerArray> weakToArrayOfBlockNums;

  public WeakIntIndex(int initialCapacity) {
    // A load factor of 0.9 lets the table fill to 90% before it rehashes.
    this.weakToBlockNum = new TIntIntHashMap(initialCapacity, .9f);
    this.weakToArrayOfBlockNums = new TIntObjectHashMap();
  }

  public final void clear() {
    this.weakToBlockNum.clear();
    this.weakToArrayOfBlockNums.clear();
  }
  
  public final void index(long blockNumber, int weakChecksum) {
    // The cast keeps only the low 32 bits, so 2147483648 becomes -2147483648 and is rejected by
    // the check below.
    int newBlockNum = (int) blockNumber;
    if (newBlockNum < 0) {
      throw new DebugRuntimeException("Negative block number in IntPair! newBlockNum=" + newBlockNum + ", blockNumber=" + blockNumber);
    }
    int existingBlockNum = this.weakToBlockNum.get(weakChecksum);
    // Indexing the same block again for a checksum only overwrites the entry with the same value,
    // so a duplicate never creates an array.
    if (existingBlockNum == 0 || existingBlockNum == newBlockNum) {
      // weak: 0 means weak not currently being used; -1 means weak already being used multiple times
      this.weakToBlockNum.put(weakChecksum, newBlockNum);
    } else {
      // A positive value means exactly one earlier block. That block and the new one move into a
      // fresh array, and the int entry becomes the -1 marker. For example, weak 7 -> 12, then
      // indexing block 30 gives array [12, 30] and 7 -> -1.
      if (existingBlockNum > 0) {
        // initial multiple index
        final IntegerArray array = new IntegerArray(new int[] { existingBlockNum, newBlockNum });
        this.weakToArrayOfBlockNums.put(weakChecksum, array);
        this.weakToBlockNum.put(weakChecksum, -1);
      } else {
        // Array of block numbers already exists
        IntegerArray array = (IntegerArray) this.weakToArrayOfBlockNums.get(weakChecksum);
        // If the marker is -1 but no array is stored, the new block number is not recorded and no
        // error is raised.
        if (array != null) {
          array.add(newBlockNum);
        }
      }
    }
  }
  
  public final void removeFromIndex(long blockNumber, int weakChecksum) {
    int blockNumToRemove = (int) blockNumber;
    int existingBlockNum = this.weakToBlockNum.get(weakChecksum);
    // A single or absent entry is dropped without comparing it to blockNumber, so any block number
    // clears a single-entry checksum.
    if (existingBlockNum >= 0) {
      // easy to know we can just remove it
      this.weakToBlockNum.remove(weakChecksum);
      this.weakToArrayOfBlockNums.remove(weakChecksum);
    } else {
      IntegerArray array = (IntegerArray) this.weakToArrayOfBlockNums.get(weakChecksum);
      if (array != null) {
        array.remove(blockNumToRemove);
        // Both maps are cleared once the last number goes, which restores the 0 state that
        // containsWeak reports as absent.
        if (array.values().length == 0) {
          // none left, clean up
          this.weakToBlockNum.remove(weakChecksum);
          this.weakToArrayOfBlockNums.remove(weakChecksum);
        }
      }
    }
  }
  
  public final boolean containsWeak(int weakChecksum) {
    // Returns true for both a single positive entry and the -1 multiple marker.
    return this.weakToBlockNum.get(weakChecksum) != 0;
  }
  
  /**
   * Returns null, an Integer for a single block, or the stored IntegerArray itself for several, so
   * callers must test the result's type.
   */
  public final Object getBlockNumbers(int weakChecksum) {
    int existingBlockNum = this.weakToBlockNum.get(weakChecksum);
    if (existingBlockNum == 0) {
      return null;
    } else 
      if (existingBlockNum > 0) {
        return new Integer(existingBlockNum);
      }
    IntegerArray array = (IntegerArray) this.weakToArrayOfBlockNums.get(weakChecksum);
    return (array != null ? array : null);
  }
  
  /**
   * Loaded entries are added to the current maps without clearing them first. On any failure the
   * index is cleared and false is returned. Once the file exists it is deleted in every case, so a
   * stored index can be loaded only once.
   */
  public final boolean load(String path) {
    File file = new File(path);
    if (file.exists()) {
      IntLoadProcedure proc = null;
      try { 
        proc = new IntLoadProcedure(path, this.weakToBlockNum, this.weakToArrayOfBlockNums);
        proc.execute();
        return true;
      } catch (Throwable e) {
        DebugException d = new DebugException("Exception persisting IntPair! " + path + ", " + e, e); 
        log.log(Level.WARNING, d.getMessage(), d);
        clear();
        return false;
      } finally {
        if (proc != null) {
          proc.close();
        }
        file.delete();
      }
    } else {
      return false;
    }
  }
  
  /**
   * Any old file is removed first, and a missing parent directory gives false. Counts go first
   * because load uses them as loop bounds. The int map is visited before the array map to match
   * load's read order. The -1 markers are written with the int map, so after a load each one again
   * points into the array map.
   */
  public final boolean persist(String path) {
    File file = new File(path);
    file.delete();
    if (!file.getParentFile().exists()) {
      return false;
    }
    IntPersistProcedure proc = null;
    try {
      proc = new IntPersistProcedure(path, this.weakToBlockNum.size(), this.weakToArrayOfBlockNums.size());
      this.weakToBlockNum.forEachEntry(proc);
      this.weakToArrayOfBlockNums.forEachEntry(proc);
      return true;
    } catch (Throwable e) {
      DebugException d = new DebugException("Exception persisting IntPair! " + path + ", " + e, e); 
      log.log(Level.WARNING, d.getMessage(), d);
      return false;
    } finally {
      if (proc != null) {
        proc.close();
      }
    }
  }
  
  public final int size() {
    return this.weakToBlockNum.size();
  }
  
  public int numMultipleWeaks() {
    return this.weakToArrayOfBlockNums.size();
  }
  
  /** @see java.lang.Object#toString() */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("IntPair[");
    buffer.append("#blocks=").append(this.weakToBlockNum.size());
    buffer.append(", #arrays=").append(this.weakToArrayOfBlockNums.size());
    buffer.append("]");
    return buffer.toString();
  }

  /////////////////////////////////////////////////////////////////////////////
  
  private static class IntLoadProcedure {
    /**
     * Fills the caller's maps in place from the layout IntPersistProcedure writes: two counts,
     * then weak/block int pairs, then weak/int[] pairs.
     */
    private final TIntIntHashMap blockMap;
    private final TIntObjectHashMap<IntegerArray> arrayMap;
    private final ObjectInputStream in;
    
    public IntLoadProcedure(String path, TIntIntHashMap blockMap, final TIntObjectHashMap<IntegerArray> arrayMap) throws IOException {
      this.blockMap = blockMap;
      this.arrayMap = arrayMap;
      this.in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(path)));
    }
    
    public void execute() throws Exception {
      final int numBlocks = this.in.readInt();
      final int numArrays = this.in.readInt();
      for (int i = 0; i < numBlocks; i++) {
        int weak = this.in.readInt();
        int blockNum = this.in.readInt();
        this.blockMap.put(weak, blockNum);
      }
      for (int i = 0; i < numArrays; i++) {
        int weak = this.in.readInt();
        // The arrays were written with writeObject, so they come back as int[] objects and are
        // each wrapped in a new IntegerArray.
        final int[] blockNums = (int[]) this.in.readObject();
        this.arrayMap.put(weak, new IntegerArray(blockNums));
      }  
    }
    
    public void close() {
      if (this.in != null) {
        try {
          this.in.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Serves as the visitor for both Trove maps: the constructor writes the two-count header, and
   * each overloaded execute appends one entry.
   */
  private static class IntPersistProcedure implements TIntIntProcedure, TIntObjectProcedure<IntegerArray> {
    private final ObjectOutputStream out;
    
    public IntPersistProcedure(String path, int numBlocks, int numArrays) throws IOException {
      this.out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
      this.out.writeInt(numBlocks);
      this.out.writeInt(numArrays);
    }
    
    /**
     * The IOException is rethrown unchecked because the procedure signature cannot declare it, and
     * persist catches it as a Throwable. Returning true keeps the iteration going.
     */
    public boolean execute(int key, int value) {
      try {
        this.out.writeInt(key);
        this.out.writeInt(value);
        return true;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  
    public boolean execute(int key, IntegerArray value) {
      try {
        this.out.writeInt(key);
        this.out.writeObject(value.values());
        return true;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    
    /**
     * Closing flushes the buffered stream, and persist calls this in its finally block whenever
     * the stream was opened.
     */
    public void close() {
      if (this.out != null) {
        try {
          this.out.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    
  }
  
}
