/*
 * Uses the same scheme as the int variant but with long block numbers. A TIntLongHashMap holds one
 * block number per weak checksum, and -1 marks a checksum whose several numbers sit in a LongArray
 * in the object map. Updates and lookups go through the long map first and fall back to the array
 * map only on that marker. persist and load share a stream layout of two counts, then
 * checksum/long pairs, then checksum/long[] pairs, and load deletes the file after reading it.
 */
package com.renrilin.backup.manifest;

import com.renrilin.exception.DebugException;
import com.renrilin.utils.LongArray;

import gnu.trove.TIntLongHashMap;
import gnu.trove.TIntLongProcedure;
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

public final class WeakLongIndex implements WeakIndex {
  private static final Logger log = Logger.getLogger(WeakLongIndex.class.getName());
  
  /**
   * A missing key reads as 0, which serves as the unused marker, while -1 redirects to
   * weakToArrayOfBlockNums.
   */
  private final TIntLongHashMap weakToBlockNum;
  private final TIntObjectHashMap<LongArray> weakToArrayOfBlockNums;

  public WeakLongIndex(int initialCapacity) {
    this.weakToBlockNum = new TIntLongHashMap(initialCapacity, .9f);
    this.weakToArrayOfBlockNums = new TIntObjectHashMap();
  }

  public void clear() {
    this.weakToBlockNum.clear();
    this.weakToArrayOfBlockNums.clear();
  }
  
  /**
   * The full long is stored as given, with no cast and no range check.
   */
  public final void index(long newBlockNum, int weakChecksum) {
    long existingBlockNum = this.weakToBlockNum.get(weakChecksum);
    if (existingBlockNum == 0 || existingBlockNum == newBlockNum) {
      // weak: 0 means weak not currently being used; -1 means weak already being used multiple times
      this.weakToBlockNum.put(weakChecksum, newBlockNum);
    } else {
      // Exactly one earlier block exists. For example, weak 9 -> 4000000000, then indexing block 5
      // gives LongArray [4000000000, 5] and 9 -> -1.
      if (existingBlockNum > 0) {
        // initial multiple index
        final LongArray array = new LongArray(new long[] { existingBlockNum, newBlockNum });
        this.weakToArrayOfBlockNums.put(weakChecksum, array);
        this.weakToBlockNum.put(weakChecksum, -1);
      } else {
        // Array of block numbers already exists
        LongArray array = (LongArray) this.weakToArrayOfBlockNums.get(weakChecksum);
        // If the -1 marker has no matching array, the block number is not recorded.
        if (array != null) {
          array.add(newBlockNum);
        }
      }
    }
  }
  
  public final void removeFromIndex(long blockNumToRemove, int weakChecksum) {
    long existingBlockNum = this.weakToBlockNum.get(weakChecksum);
    // A single entry is removed whatever blockNumToRemove is, because the stored value is never
    // compared with it.
    if (existingBlockNum >= 0) {
      // easy to know we can just remove it
      this.weakToBlockNum.remove(weakChecksum);
      this.weakToArrayOfBlockNums.remove(weakChecksum);
    } else {
      LongArray array = (LongArray) this.weakToArrayOfBlockNums.get(weakChecksum);
      if (array != null) {
        array.remove(blockNumToRemove);
        // Once the array is emptied, both entries go, so containsWeak and getBlockNumbers treat
        // the checksum as unused again.
        if (array.values().length == 0) {
          // none left, clean up
          this.weakToBlockNum.remove(weakChecksum);
          this.weakToArrayOfBlockNums.remove(weakChecksum);
        }
      }
    }
  }
  
  public final boolean containsWeak(int weakChecksum) {
    // Any nonzero value, positive or the -1 marker, counts as present.
    return this.weakToBlockNum.get(weakChecksum) != 0;
  }
  
  /**
   * Returns null, a Long for one block, or the stored LongArray itself, so callers must check
   * which type they received.
   */
  public final Object getBlockNumbers(int weakChecksum) {
    long existingBlockNum = this.weakToBlockNum.get(weakChecksum);
    if (existingBlockNum == 0) {
      return null;
    } else 
      if (existingBlockNum > 0) {
        return new Long(existingBlockNum);
      }
    LongArray array = (LongArray) this.weakToArrayOfBlockNums.get(weakChecksum);
    return (array != null ? array : null);
  }
  
  /**
   * Entries are merged into the existing maps. On failure everything is cleared and false is
   * returned, and an existing file is deleted whether or not reading succeeds.
   */
  public final boolean load(String path) {
    File file = new File(path);
    if (file.exists()) {
      LongLoadProcedure proc = null;
      try { 
        proc = new LongLoadProcedure(path, this.weakToBlockNum, this.weakToArrayOfBlockNums);
        proc.execute();
        return true;
      } catch (Throwable e) {
        DebugException d = new DebugException("Exception persisting LongPair! " + path + ", " + e, e); 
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
   * The int-keyed long map is written before the array map, which matches the two read loops in
   * LongLoadProcedure. Marker entries of -1 are saved too, so the link between the two maps
   * survives a reload.
   */
  public final boolean persist(String path) {
    File file = new File(path);
    file.delete();
    if (!file.getParentFile().exists()) {
      return false;
    }
    LongPersistProcedure proc = null;
    try {
      proc = new LongPersistProcedure(path, this.weakToBlockNum.size(), this.weakToArrayOfBlockNums.size());
      this.weakToBlockNum.forEachEntry(proc);
      this.weakToArrayOfBlockNums.forEachEntry(proc);
      return true;
    } catch (Throwable e) {
      DebugException d = new DebugException("Exception persisting LongPair! " + path + ", " + e, e); 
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
    buffer.append("LongPair[");
    buffer.append("#blocks=").append(this.weakToBlockNum.size());
    buffer.append(", #arrays=").append(this.weakToArrayOfBlockNums.size());
    buffer.append("]");
    return buffer.toString();
  }

  /////////////////////////////////////////////////////////////////////////////
  
  private static class LongLoadProcedure {
    /**
     * Reads into the maps passed in by the caller rather than into copies, so a failed read leaves
     * partial entries until load calls clear.
     */
    private final TIntLongHashMap blockMap;
    private final TIntObjectHashMap<LongArray> arrayMap;
    private final ObjectInputStream in;
    
    public LongLoadProcedure(String path, TIntLongHashMap blockMap, final TIntObjectHashMap<LongArray> arrayMap) throws IOException {
      this.blockMap = blockMap;
      this.arrayMap = arrayMap;
      this.in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(path)));
    }
    
    public void execute() throws Exception {
      final int numBlocks = this.in.readInt();
      final int numArrays = this.in.readInt();
      for (int i = 0; i < numBlocks; i++) {
        int key = this.in.readInt();
        // readLong must mirror the writeLong in LongPersistProcedure, otherwise every later field
        // in the stream shifts.
        long value = this.in.readLong();
        this.blockMap.put(key, value);
      }
      for (int i = 0; i < numArrays; i++) {
        int key = this.in.readInt();
        final long[] value = (long[]) this.in.readObject();
        this.arrayMap.put(key, new LongArray(value));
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
   * Visits both Trove maps: the constructor writes numBlocks and numArrays, and each execute
   * overload appends one key followed by its value or long[] array.
   */
  private static class LongPersistProcedure implements TIntLongProcedure, TIntObjectProcedure<LongArray> {
    private final ObjectOutputStream out;
    
    public LongPersistProcedure(String path, int numBlocks, int numArrays) throws IOException {
      this.out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
      this.out.writeInt(numBlocks);
      this.out.writeInt(numArrays);
    }
    
    /**
     * The IOException is wrapped in an unchecked exception because the Trove callback cannot
     * declare it, and persist then reports false.
     */
    public boolean execute(int key, long value) {
      try {
        this.out.writeInt(key);
        this.out.writeLong(value);
        return true;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  
    public boolean execute(int key, LongArray value) {
      try {
        this.out.writeInt(key);
        this.out.writeObject(value.values());
        return true;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    
    /**
     * Close errors are printed and not rethrown, so they never change the result of load or
     * persist.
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
