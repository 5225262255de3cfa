package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BlockListUtility;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.Control;
import com.renrilin.io.path.FileId;

import gnu.trove.TLongHashSet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Provides History function for one FileId
 * </p>
 *
 */
// NOTE: Locking provided at the public method level.
public class FileHistory extends AFileHistory {

  /** serialVersionUID */
  private static final long serialVersionUID = 8230312681412342134L;

  private static final Logger log = Logger.getLogger(FileHistory.class.getName());

  /** Size of the header part of the file history */
  static final int HEADER_SIZE = 20;

  /**
   * Versions in the order they were added. The first entry's block info is its full block list.
   * Each later entry holds instructions relative to the block list of the entry before it, so a
   * version's list is rebuilt by walking from index 0. Dropping or reordering a middle entry
   * without re-encoding the entries after it breaks every later block list.
   */
  private final ArrayList<VersionData> versionDatas = new ArrayList<VersionData>();

  /**
   * Optional. While it is null, check() does nothing and the long walks below cannot be cancelled.
   */
  private Control control = null;

  public FileHistory(FileId fileId) {
    super(fileId);
  }

  /**
   * Parses the version 1 layout first. Any failure other than IOException is taken to mean version
   * 0 data, and the same bytes are parsed again with the older layout. IOExceptions are rethrown
   * without a retry.
   */
  public FileHistory(byte[] bytes) throws Exception {

    try {
      // Try to build using the version 1 FileHistory data format.
      build(super.init(bytes));
    } catch (IOException e) {
      throw e;
    } catch (Throwable e) {
      log.finer("FH:: Exception building FileHistory, build as version 0! e=" + e);
      versionDatas.clear();

      // This is where we'll retry as a version 0
      build(super.initVersion0(bytes));
    }
  }

  /**
   * Reads VersionData records back to back until the buffer is exhausted, appending them in stored
   * order so the instruction chain stays intact.
   */
  private void build(Init init) throws Exception {

    ByteBuffer buf = init.buf;

    // Add all the version datas
    while (buf.hasRemaining()) {
      addVersionData(new VersionData(init.dataFormatVersion, buf));
    }
  }

  public void setControl(Control control) {
    this.control = control;
  }

  /**
   * Encodes thisBlockList as instructions against the current latest block list. The result
   * decodes correctly only if it is appended as the very next entry.
   */
  public synchronized VersionData newVersionData(Version version, short handlerId, long metadataBlockNumber, long[] thisBlockList) {
    long[] prevBlockList = getLatestBlockList();
    return newVersionData(version, handlerId, metadataBlockNumber, prevBlockList, thisBlockList);
  }

  private VersionData newVersionData(Version version, short handlerId, long metadataBlockNumber, long[] prevBlockList, long[] thisBlockList) {
    long[] blockInfo = BlockListUtility.buildInstructions(prevBlockList, thisBlockList);
    return new VersionData(version, handlerId, metadataBlockNumber, blockInfo);
  }

  /**
   * Diff and append run under one lock, so no other version can slip in between them.
   */
  public synchronized void addVersionData(Version version, short handlerId, long metadataBlockNumber, long blockList[]) {
    VersionData versionData = newVersionData(version, handlerId, metadataBlockNumber, blockList);
    addVersionData(versionData);
  }

  /**
   * Adds a new VersionData to represent deletion of this FileId.
   *
   * @param version Version should be deleted
   * @return the new VersionData added to represent the deletion event
   */
  public synchronized VersionData addDeletedVersionData(Version version, short handlerId) {
    // make sure this is legit
    assert version.isDeleted();
    // A deletion carries -1 as its metadata block and an empty block info array. The metadata
    // scans below skip the -1.
    VersionData deleted = new VersionData(version, handlerId, -1, new long[] {});
    addVersionData(deleted);
    return deleted;
  }

  /**
   * Appends without checking for a duplicate timestamp. Timestamp lookups then return the first
   * match.
   */
  public synchronized void addVersionData(VersionData versionData) {
    versionDatas.add(versionData);
  }

  /**
   * Linear scan. Returns null when no version has this timestamp.
   */
  public synchronized VersionData getVersionData(long timestamp) {
    for (VersionData data : versionDatas) {
      if (data.getTimestamp() == timestamp) return data;
    }
    return null;
  }

  // Returns the latest version data for a file.
  public synchronized VersionData getLastVersionData() {
    if (versionDatas.size() > 0) {
      try {
        return versionDatas.get(versionDatas.size() - 1);
      } catch (Exception e) {
        // guess there wasn't a version
      }
    }
    return null;
  }

  public synchronized boolean contains(long timestamp) {
    return getVersionData(timestamp) != null;
  }

  public synchronized void removeVersionData(long timestamp) throws IOException {
    // Verify that the VersionData exists before proceeding.
    if (!contains(timestamp)) {
      // An unknown timestamp is a no-op, logged only at FINE.
      log.fine("FH:: Remove: VersionData NOT found - fileId=" + getFileId() + ", timestamp=" + timestamp);
      return;
    }

    // Removing the newest version is a plain truncation, because no later entry is encoded against
    // it. Any other version goes through the full rebuild.
    Version last = getLastVersionData();
    if (last != null && last.getTimestamp() == timestamp) {
      // If the version to remove is the most recent version, we'll just remove it
      // from the end of the list
      log.finer("FH:: Remove of last version, simply remove it - fileId=" + getFileId() + ", timestamp=" + timestamp);
      versionDatas.remove(versionDatas.size() - 1);
      return;
    }

    // Build collection
    TLongHashSet toRemove = new TLongHashSet(1);
    toRemove.add(timestamp);
    removeVersionDatas(toRemove);
  }

  /**
   * Only timestamps are used, so every stored version sharing a timestamp with an entry in the
   * collection is removed.
   */
  public synchronized void removeVersionDatas(Collection<VersionData> versionsToRemove) throws IOException {

    // Build collection
    TLongHashSet toRemove = new TLongHashSet(versionsToRemove.size());
    for (VersionData version : versionsToRemove) {
      toRemove.add(version.getTimestamp());
    }

    removeVersionDatas(toRemove);
  }

  /**
   * Rebuilds the list in one pass. Versions before the first removed one keep their stored
   * instructions. From that point on, every kept version is re-encoded, because its stored
   * instructions depend on the entries before it.
   */
  private void removeVersionDatas(TLongHashSet timestampsToRemove) throws IOException {

    if (log.isLoggable(Level.FINER)) {
      log.finer("FH:: removeVersionData(): #timestampsToRemove=" + timestampsToRemove.size() + "; " + this);
    }

    boolean rebuild = false;
    long[] prevBlockList = null;
    long[] blockList = null;

    // Copy the version data
    Collection<VersionData> copy = new ArrayList<VersionData>(versionDatas);

    // Clear existing
    versionDatas.clear();
    try {

      // Iterate over all version data
      for (VersionData vData : copy) {

        // May throw IOException out of this method when the control signals a cancel.
        check(); // check for cancel

        // Advanced for every version, removed or not, so it holds the full block list of the
        // version just visited.
        blockList = buildBlockList(blockList, vData);

        if (timestampsToRemove.contains(vData.getTimestamp())) {

          if (log.isLoggable(Level.FINEST)) {
            log.finest("FH:: removeVersionData(): Found version to remove - vData=" + vData + ", rebuild set to TRUE; " + this);
          }

          // Found the version. From this point on, we'll rebuild against the last version kept.
          rebuild = true;
          continue;
        }
        else if (!rebuild) {

          if (log.isLoggable(Level.FINEST)) {
            log.finest("FH:: removeVersionData(): DON'T rebuild - Adding vData=" + vData + "; " + this);
          }

          // Don't rebuild. Simply add it back
          addVersionData(vData);
        }
        else {

          if (log.isLoggable(Level.FINEST)) {
            log.finest("FH:: removeVersionData(): REBUILD - Adding vData=" + vData + ", blockList=" + blockList + "; " + this);
          }

          // We need to rebuild instructions for this version
          VersionData versionData = newVersionData(vData,
            vData.getHandlerId(),
            vData.getMetadataBlockNumber(),
            prevBlockList,
            blockList);

          addVersionData(versionData);
        }

        // Remember the block list of the last version kept
        prevBlockList = blockList;
      }
    }
    catch (IOException e) {
      // Put the original versions back
      versionDatas.clear();
      versionDatas.addAll(copy);
      throw e;
    }
    catch (RuntimeException e) {
      // RuntimeExceptions are logged, the original versions are put back, and the exception is rethrown.
      String msg = "FH:: Exception removing version data! " + e + ", " + this;
      log.log(Level.WARNING, msg, new DebugException(msg, e));
      versionDatas.clear();
      versionDatas.addAll(copy);
      throw e;
    }
  }

  public synchronized int getNumVersions() {
    return versionDatas.size();
  }

  /**
   * Returns a copy of the list of VersionDatas.
   */
  public synchronized ArrayList<VersionData> getAllVersionDatas() {
    // The copy lets callers iterate without holding the lock. The VersionData objects themselves
    // are shared, not copied.
    return new ArrayList<VersionData>(versionDatas);
  }

  /**
   * Decodes the whole chain, so the cost grows with the number of versions. Returns null when
   * there are no versions or decoding fails.
   */
  public synchronized long[] getLatestBlockList() {
    VersionData last = getLastVersionData();
    if (last != null) {
      return getBlockList(last.getTimestamp());
    }
    return null;
  }

  /**
   * Applies each version's instructions in order from the first version. Returns the list as of
   * the first version with this timestamp, or null if the timestamp is absent or a
   * RuntimeException occurs. On ArrayIndexOutOfBoundsException the log also carries the partial
   * list and the block info of the version being decoded.
   */
  public synchronized long[] getBlockList(long timestamp) {
    long[] blockList = null;
    long vTimestamp = 0;
    try {

      for (VersionData version : versionDatas) {

        // Debugging
        vTimestamp = version.getTimestamp();

        blockList = buildBlockList(blockList, version);

        if (version.getTimestamp() == timestamp) return blockList;
      }
    }
    catch (RuntimeException e) {
      String msg = "FH:: Exception getting block list! " + e + ", " + this;
      StringBuilder b = new StringBuilder(msg);
      if (e instanceof ArrayIndexOutOfBoundsException) {
        b.append("; blockList=").append(Arrays.toString(blockList));
        b.append("; vTimestamp=").append(vTimestamp);
        VersionData versionData = getVersionData(vTimestamp);
        b.append("; versionData=").append(versionData);
        if (versionData != null) {
          b.append("; versionData.blockInfo=").append(Arrays.toString(versionData.getBlockInfo()));
        }
      }
      log.log(Level.WARNING, msg, new DebugException(b.toString(), e));
    }
    return null;
  }

  /**
   * The first version's block info is returned as is, the same array. Each later one is applied to
   * the running list.
   */
  private long[] buildBlockList(long[] existingBlockList, VersionData versionData) {
    long[] blockInfo = versionData.getBlockInfo();
    if (existingBlockList == null) {
      existingBlockList = blockInfo;
    }
    else {
      existingBlockList = BlockListUtility.buildBlockList(existingBlockList, blockInfo);
    }

    return existingBlockList;
  }

  public synchronized void clear() {
    versionDatas.clear();
  }

  /**
   * Union of every version's decoded block list, plus metadata blocks of non-deleted versions when
   * requested. Returns null after a RuntimeException.
   */
  public synchronized TLongHashSet getDistinctBlockNumbers(boolean includeMetadataBlocks) throws IOException {
    TLongHashSet distinctBlockNums = new TLongHashSet();
    long[] blockList = null;

    try {

      for (VersionData versionData : versionDatas) {

        check(); // check for cancel

        blockList = buildBlockList(blockList, versionData);

        for (int i = 0; i < blockList.length; i++) {
          distinctBlockNums.add(blockList[i]);
        }

        if (includeMetadataBlocks && !versionData.isDeleted()) {
          long metadataBlockNumber = versionData.getMetadataBlockNumber();
          // -1 marks "no metadata block", as written by addDeletedVersionData.
          if (metadataBlockNumber > -1L) distinctBlockNums.add(metadataBlockNumber);
        }
      }

      return distinctBlockNums;
    }
    catch (RuntimeException e) {
      String msg = "FH:: Exception getting distinct block numbers! " + e + ", " + this;
      log.log(Level.WARNING, msg, new DebugException(msg, e));
    }

    return null;
  }

  public synchronized TLongHashSet getMetadataBlockNumbers() throws IOException {
    TLongHashSet distinctBlockNums = new TLongHashSet();

    for (VersionData versionData : versionDatas) {
      if (!versionData.isDeleted()) {
        long metadataBlockNumber = versionData.getMetadataBlockNumber();
        if (metadataBlockNumber > -1L) distinctBlockNums.add(metadataBlockNumber);
      }
    }

    return distinctBlockNums;
  }

  /**
   * Gets the block numbers which are unique to the VersionData which matches the timestamp provided
   *
   * @param timestamp The timestamp to match
   * @return A Set of unique longs
   */
  public synchronized Set<Long> getUniqueBlockNumbers(long timestamp) {
    // Blocks of the matching version that appear in no other version's decoded list. Example:
    // lists [1,2], [2,3,4], [3] give {4} for the middle version. Returns an empty set when the
    // timestamp is absent.
    TreeSet<Long> distinctBlockNums = new TreeSet<Long>();
    TreeSet<Long> uniqueBlockNums = new TreeSet<Long>();
    long[] blockList = null;
    long[] matchBlockList = null;

    // Get the minimum block set that represents all versions except the timestamp given
    try {

      for (VersionData versionData : versionDatas) {

        // Every version is decoded, including the matching one, because later lists depend on it.
        blockList = buildBlockList(blockList, versionData);

        if (versionData.getTimestamp() == timestamp) {
          // Save a pointer to the matching blockInfo for later
          matchBlockList = blockList;
        }
        else {
          for (int i = 0; i < blockList.length; i++) {
            distinctBlockNums.add(new Long(blockList[i]));
          }
        }

      }

    }
    catch (RuntimeException e) {
      String msg = "FH:: Exception getting unique block numbers! " + e + ", " + this;
      log.log(Level.WARNING, msg, new DebugException(msg, e));
      matchBlockList = null;
    }

    // For each blockNumber in the matching list we need to remove ones that exist in the other 
    // versions this will leave us with the unique blocks
    if (matchBlockList != null) {
      for (long blockNumber : matchBlockList) {
        Long blockNum = new Long(blockNumber);
        if (!distinctBlockNums.contains(blockNum)) {
          uniqueBlockNums.add(blockNum);
        }
      }
    }

    return uniqueBlockNums;

  }

  /**
   * Get all VersionData objects that contain badBlocks
   *
   * @param badBlocks
   * @return the versions to remove, or null if no good version would remain or an error occurred
   */
  public synchronized List<VersionData> getVersionDatasWithBadBlocks(TLongHashSet badBlocks) throws IOException {
    if (log.isLoggable(Level.FINER)) {
      log.finer("FH:: Looking for bad versions. #badBlocks=" + badBlocks.size() + "; " + this);
    }

    List<VersionData> toRemove = new ArrayList<VersionData>();
    try {

      // Keep track of number of good versions we find.
      // We alwyas need at least 1
      int numGoodVersions = 0;

      // Debuggin
      int count = 0;

      // Used to track block lists
      long[] blockList = null;

      // Iterate over all versions
      for (VersionData versionData : versionDatas) {       

        // Debugging
        count++;

        // Check for cancellation.
        check();

        // Debugging
        if (log.isLoggable(Level.FINER) && count % 100 == 0) {
          log.finer("FH:: Looking for bad versions... count=" + count + ", numGoodVersions=" + numGoodVersions + "; " + this);
        }

        // Build our block list
        blockList = buildBlockList(blockList, versionData);

        // Evaluate if this block list has bad blocks
        boolean bad = hasBadBlocks(blockList, badBlocks);

        // A version is bad if its decoded list holds any bad block. Deleted versions never count
        // as good, so they cannot keep the history alive on their own.
        if (bad) {
          // We've found a bad version!
          toRemove.add(versionData);
        }
        else if (!versionData.isDeleted()) {
          // This is a good version which is NOT deleted. Increment the count.
          numGoodVersions++;
        }
      }

      // Null tells the caller to purge nothing. This happens whenever no non-deleted version is
      // free of bad blocks, even if bad versions were found.
      if (numGoodVersions <= 0) {
        // For whatever reason, we are missing good data. We're screwed.
        // Do not purge data IF we would end up with 0 good versions.
        return null;
      }

      return toRemove;
    }
    catch (RuntimeException e) {
      String msg = "FH:: Exception getting versions w/ bad blocks! " + e + ", " + this;
      log.log(Level.WARNING, msg, new DebugException(msg, e));
    }

    return null;
  }

  private boolean hasBadBlocks(long[] blockList, TLongHashSet badBlocks) {

    // Evaluate all block numbers
    for (long blockNumber : blockList) {

      if (badBlocks.contains(blockNumber)) {
        // We found a bad block
        return true;
      }
    }

    // No bad block found
    return false;
  }

  public synchronized long getTotalSourceSize() {
    long sourceSize = 0;
    for (VersionData version : versionDatas)
      sourceSize += version.getSourceLength();
    return sourceSize;
  }

  /**
   * Must match exactly what toBytes writes. HEADER_SIZE covers a 2-byte magic, a 2-byte format
   * version and the file id, so 20 leaves 16 bytes for the id array. A longer id makes put throw
   * BufferOverflowException.
   */
  private synchronized int toBytesLength() {
    // the VersionDatas are appended after the header
    // first sum the byte lengths of each VersionData
    int totalVersionDataLength = 0;
    for (VersionData vData : versionDatas) {
      totalVersionDataLength += vData.toVersionDataBytesLength();
    }
    int fhLen = HEADER_SIZE + totalVersionDataLength;
    return fhLen;
  }

  public synchronized ByteBuffer toBytes() throws IOException {

    // Allocate buffer for all this
    ByteBuffer buf = ByteBuffer.allocate(toBytesLength());

    // Add magic number and data format version
    buf.putShort((short) 4242);
    // Written as format 1, the layout the constructor tries first.
    buf.putShort((short) 1);

    // Add file id
    buf.put(getFileId().array());

    // append the VersionDatas after the header
    for (VersionData vData : versionDatas) {
      vData.toVersionDataBytes(buf);
    }

    // Rewinds to position 0 so the compressor reads the whole buffer. The limit is already the
    // capacity, because the size was exact.
    buf.rewind();

    // Return compressed form
    return CompressUtility.deflateWithBestSpeed(buf);
  }

  final private void check() throws IOException {  
    if (control != null) {

      control.check();
    }
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("FileHistory[");
    b.append(super.toString());
    b.append(", #versionDatas = ").append(versionDatas.size());
    b.append("]");
    return b.toString();
  }

  /**
   * Holds the lock only for the loop. Each version gets one line, prefixed by the file id in hex.
   */
  public String toDebugString() {
    StringBuilder b = new StringBuilder();

    synchronized (this) {
      for (VersionData vd : versionDatas) {
        b.append(getFileId().asHex()).append(" ").append(vd.toDebugString()).append("\n");
      }
    }

    b.append("\n");
    return b.toString();
  }

  public synchronized void dump(OutputStream out) throws IOException {
    // getBytes uses the platform default charset.
    byte[] bytesToWrite = (toDebugString()).getBytes();
    out.write(bytesToWrite);
  }

}
