package com.renrilin.backup.manifest;

import com.renrilin.backup.save.delta.ExistingBlocks;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.IntegerArray;
import com.renrilin.utils.LongArray;
import com.renrilin.utils.Stopwatch;

import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectProcedure;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Can lookup blocks in two ways:
 * <ol>
 * <li>by weak checksums
 * <li>by block numbers
 * </ol>
 */
public class BlockLookupCache {

    private static final Logger log = Logger.getLogger(BlockLookupCache.class.getName());

    public static final String PERSIST_EXT = ".prst";

    private final ISourceBlockManifest sbmf;

    private final WeakCache weakCache;

    /** Contains strong checksums */
    private final StrongCache strongCache;

    public BlockLookupCache(ISourceBlockManifest sbmf) {
        this.sbmf = sbmf;

        final File f = sbmf.getPath();

        String path = f.isDirectory() ? f + "/" + "cpbmf" + PERSIST_EXT : f + PERSIST_EXT;
        this.weakCache = new WeakCache(path);
        this.strongCache = new StrongCache();

        // Registers itself with the manifest it reads blocks from.
        sbmf.setBlockLookupCache(this);

        log.fine("BlockLookupCache constructed - path=" + path);
    }

    /**
     * Deletes only the persisted index file and keeps the in-memory state.
     */
    public void delete() {
        weakCache.delete();
    }

    /**
     * The weak index is persisted (when fully built) before being cleared. clear() below never
     * persists.
     */
    public void close() {
        weakCache.close();
        strongCache.clear();
    }

    public synchronized void clear() {
        weakCache.clear();
        strongCache.clear();
    }

    /** Add a block to the cache */
    public final void addToCache(long blockNumber, int sourceLength, int sourceWeakChecksum, MD5Value strongChecksum) {
        // The weak index skips the block while a rebuild is pending. The strong cache always takes
        // it.
        weakCache.addToIndex(blockNumber, sourceWeakChecksum);
        strongCache.addToCache(blockNumber, sourceWeakChecksum, strongChecksum, sourceLength);
    }

    public final synchronized WeakIndex getWeakIndex() throws IOException {
        try {
            return weakCache.getIndex();
        } catch (IOException e) {
            // If sbmf.checkOpen() throws, its exception replaces the original IOException.
            // Otherwise the original is rethrown.
            sbmf.checkOpen();
            throw e;
        }
    }

    /** Is this checksum contained within the lookup index */
    public final synchronized boolean containsWeak(int weakChecksum) throws IOException {
        try {
            return weakCache.containsWeak(weakChecksum);
        } catch (IOException e) {
            sbmf.checkOpen();
            throw e;
        }
    }

    /**
     * Adds the details of the given block numbers to the existing blocks
     */
    public final synchronized void loadExistingBlocks(long[] latestBlockList, ExistingBlocks existingBlocks) throws IOException {
        // Builds or loads the weak index if a rebuild is pending, and does nothing otherwise.
        weakCache.buildIndex();

        Stopwatch st = new Stopwatch();
        int numDistinctBlocks = existingBlocks.getNumberOfDistinctBlocks();
        // Seeding drops the whole strong cache when more than 3750 distinct blocks are expected,
        // or trims it when it holds over 5000.
        if (numDistinctBlocks > 0) {
            // make sure the cache is seeded
            strongCache.initSeeding(numDistinctBlocks);
        }

        // sort the latest block list
        Arrays.sort(latestBlockList);

        // Get the block details from the cache by going through the block numbers sequentially
        for (int i = 0; i < latestBlockList.length; i++) {
            // latestBlockList was sorted in place, so the caller's array is reordered and cache
            // misses go to the manifest in ascending block order.
            long blockNumber = latestBlockList[i];
            // check the cache
            CachedBlock block = getCachedBlock(blockNumber);
            // Removed or unknown blocks come back null and are left out of existingBlocks.
            if (block != null) {
                existingBlocks.addExistingBlock(blockNumber, block.sourceLength, block.strongChecksum);
            }
        }

        if (log.isLoggable(Level.FINER)) {
            log.finer("Done loading existing blocks. time(ms)=" + st.stop() + ", #existingBlocks=" + latestBlockList.length + ", " + this);
        }
    }

    /**
     * Check to see if the BMF contains this weak checksum. Then, check if it contains this particular block's source bytes.
     *
     * @return the blockNumber if found, -1 otherwise
     */
    public final synchronized long getMatchingBlock(int weakChecksum, MD5Value strongChecksum, int blockSourceLen) throws IOException {
        try {
            // Four shapes can come back: a single Integer or Long, or an IntegerArray or LongArray
            // of candidates. Anything else is cast to LongArray, and null means no weak hit.
            final Object blockNumbers = weakCache.getBlockNumbers(weakChecksum);
            if (blockNumbers != null) {
                // found the weak checksum in the block manifest, now check the strong checksum
                if (blockNumbers instanceof Integer) {
                    // Int block numbers widen to long without loss.
                    long blockNum = ((Integer) blockNumbers).intValue();
                    if (findBlock(blockNum, strongChecksum, blockSourceLen) > -1) {
                        return blockNum;
                    }
                } else if (blockNumbers instanceof IntegerArray) {
                    int[] intBlockNumbers = ((IntegerArray) blockNumbers).values();
                    for (int i = 0; i < intBlockNumbers.length; i++) {
                        long blockNum = intBlockNumbers[i];
                        if (findBlock(blockNum, strongChecksum, blockSourceLen) > -1) {
                            return blockNum;
                        }
                    }
                } else if (blockNumbers instanceof Long) {
                    long blockNumber = (Long) blockNumbers;
                    if (findBlock(blockNumber, strongChecksum, blockSourceLen) > -1) {
                        return blockNumber;
                    }
                } else {
                    // check each block number to see which one matches the blockMD5 and blockSourceLen
                    for (long blockNumber : ((LongArray) blockNumbers).values()) {
                        if (findBlock(blockNumber, strongChecksum, blockSourceLen) > -1) {
                            return blockNumber;
                        }
                    }
                }
                // Reaching here means every candidate failed the strong checksum or length test.
                // Otherwise the first matching candidate in order was returned.
                if (log.isLoggable(Level.FINEST)) {
                    log.finest("Weak hit but no block found - weakChecksum=" + weakChecksum + ", blockNumber(s)=" + blockNumbers);
                }
            }
        } catch (IOException e) {
            sbmf.checkOpen();
            throw e;
        }
        // -1 also covers a weak checksum with no entry at all.
        return -1;
    }

    private final long findBlock(long blockNum, MD5Value strongChecksum, int blockSourceLen) throws IOException {
        // A weak hit alone is not a match. The source length and MD5 must both agree.
        CachedBlock cachedBlock = getCachedBlock(blockNum);
        // make sure the strong checksums and source lengths match
        if (cachedBlock != null && blockSourceLen == cachedBlock.sourceLength && strongChecksum.equals(cachedBlock.strongChecksum)) {
            return blockNum;
        }
        // not matched; try the next block
        return -1;
    }

    /**
     * Returns the block details from the cache. A block not found in the in-memory cache will be retrieved from disk and cached. A removed block will NOT be found in the (in-memory or
     * disk) cache.
     */
    private final CachedBlock getCachedBlock(long blockNum) throws IOException {
        CachedBlock cachedBlock = null;
        // Negative numbers are logged and yield null without touching the manifest.
        if (blockNum > -1) {
            // check the cache
            cachedBlock = strongCache.get(blockNum);
            if (cachedBlock == null) {
                // check the sbmf
                SourceBlock block = sbmf.getSourceBlock(blockNum);
                // Manifest hits are added to the strong cache. Only initSeeding trims it, so
                // lookups here can grow it past MAX_ENTRIES.
                if (block != null && !block.isRemoved()) {
                    cachedBlock = strongCache.addToCache(blockNum, block.getSourceWeakChecksum(), block.getSourceStrongChecksum(), block.getSourceLength());
                }
            }
        } else {
            log.warning("Negative block number! - blockNum=" + blockNum);
        }
        return cachedBlock;
    }

    // PRIVATE classes

    private final class WeakCache {

        private String persistPath;
        /**
         * True means persistPath holds an index written by close() that buildIndex may load once.
         */
        private boolean persisted;
        private boolean longSupport;
        private WeakIndex index;

        /**
         * Starts true so the first lookup builds the index. clear() sets it again.
         */
        private boolean reindex = true;

        public WeakCache(String persistPath) {
            this.persistPath = persistPath;
        }

        /**
         * Deletes the persisted filter.
         */
        public void delete() {
            File file = new File(persistPath);
            //noinspection ResultOfMethodCallIgnored
            file.delete();

            persisted = false;
        }

        /**
         * Persists the weak checksum index to the persist path and clears it.
         */
        public void close() {
            // persist the index
            if (index != null && !reindex) {
                // Only a fully built index (reindex false) is persisted, and persisted records
                // whether the write succeeded.
                long start = System.currentTimeMillis();
                persisted = index.persist(persistPath);
                if (persisted) {
                    log.fine("Done persisting BMF index - time(ms)=" + (System.currentTimeMillis() - start) + ", index.size=" + index.size() + ", persistPath=" + persistPath + ", "
                            + BlockLookupCache.this);
                }
            }

            // The index is dropped after persisting. The next lookup rebuilds it, loading from
            // persistPath when persisted is true.
            clear();
        }

        /**
         * Clears the weak checksum filter (doesn't delete the persisted filter).
         */
        public void clear() {
            if (index != null) {
                index.clear();
            }
            index = null;
            reindex = true;
        }

        public final WeakIndex getIndex() throws IOException {
            buildIndex();
            return index;
        }

        public void addToIndex(long blockNumber, int sourceWeakChecksum) {
            if (reindex) {
                // will get indexed when the cache is rebuilt
                return;
            }
            // An int index cannot hold numbers above Integer.MAX_VALUE (2147483647), e.g. block
            // 2147483648. Clearing forces the next buildIndex to choose the index type again from
            // sbmf.getLastBlockNum().
            if (longSupport || blockNumber <= Integer.MAX_VALUE) {
                index.index(blockNumber, sourceWeakChecksum);
            } else {
                // the current block number will not fit in an int
                log.info("Switching to LONG block number support! Clearing to re-index." + BlockLookupCache.this);
                // clear and re-index so we can start using long block numbers
                clear();
            }
        }

        public void removeFromIndex(long blockNumber, int weakChecksum) {
            if (reindex) {
                // will get indexed when the cache is rebuilt
                return;
            }
            index.removeFromIndex(blockNumber, weakChecksum);
        }

        public final boolean containsWeak(int weakChecksum) throws IOException {
            buildIndex();
            return index.containsWeak(weakChecksum);
        }

        public final Object getBlockNumbers(int weakChecksum) throws IOException {
            buildIndex();
            return index.getBlockNumbers(weakChecksum);
        }

        /**
         * If we've reloaded or cleared, build the index from the persisted file or by reading every record of the manifest.
         */
        private final void buildIndex() throws IOException {
            if (reindex) {
                try {
                    // reset the internal state of the block records
                    sbmf.resetBlockNumber();

                    // create a new index
                    longSupport = sbmf.getLastBlockNum() > Integer.MAX_VALUE;
                    long numRecords = sbmf.getNumRecords();

                    // index the block filter
                    final Stopwatch st = new Stopwatch();
                    log.fine("Start building BMF index...numRecords=" + numRecords + ", persisted=" + persisted + ", longSupport=" + longSupport + ", "
                            + BlockLookupCache.this);

                    final int defaultCap = 10000;
                    // The long record count is cast to int with a floor of 10000. A count too
                    // large for int can wrap negative, e.g. 3000000000 becomes -1294967296, and
                    // then falls back to 10000.
                    int initCap = (int) (numRecords > defaultCap ? numRecords : defaultCap);
                    if (initCap < 0) {
                        initCap = defaultCap;
                    }

                    final WeakIndex indexPair;
                    if (longSupport) {
                        indexPair = new WeakLongIndex(initCap);
                    } else {
                        indexPair = new WeakIntIndex(initCap);
                    }
                    // index is assigned before it is filled, so any failure below must clear() it.
                    index = indexPair;

                    boolean loaded = false;
                    if (numRecords > 0 && persisted) {
                        loaded = indexPair.load(persistPath);
                        // An empty loaded index counts as a failed load and falls back to scanning
                        // every record.
                        if (indexPair.size() == 0) {
                            loaded = false;
                        }

                        // only load an index once
                        persisted = false;
                    }

                    if (!loaded) {
                        // A full scan covers record numbers 0 through numRecords - 1 and skips
                        // removed blocks.
                        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
                            SourceBlock block = sbmf.getSourceBlockForRecordNum(recordNum);
                            if (!block.isRemoved()) {
                                int sourceWeakChecksum = block.getSourceWeakChecksum();
                                indexPair.index(block.getBlockNumber(), sourceWeakChecksum);
                            }
                        }
                    }
                    // This is set only once the index is complete. On any exception, clear()
                    // leaves reindex true so the next call rebuilds from scratch.
                    reindex = false;

                    log.fine("Done building BlockLookupCache! time(ms)=" + st.stop() + ", index size=" + indexPair.size() + ", " + BlockLookupCache.this);
                } catch (IOException e) {
                    clear();
                    throw e;
                } catch (Exception e) {
                    clear();
                    throw new DebugRuntimeException("Unexpected Exception building BlockLookupCache! " + this + ", " + e, e);
                }
            } else {
                // initialize an empty index
                if (this.index == null) {
                    // Gives callers an empty index when none exists but no rebuild is pending.
                    if (longSupport) {
                        index = new WeakLongIndex(0);
                    } else {
                        index = new WeakIntIndex(0);
                    }
                }
            }
        }

        @Override
        public String toString() {
            return "WeakCache [index.size()=" + (index != null ? index.size() : "na") + ", longSupport=" + longSupport + ", persistPath=" + persistPath
                    + ", persisted=" + persisted + ", reindex=" + reindex + "]";
        }

    }

    /**
     * Maps block number to checksums and source length. It shrinks only in initSeeding or clear.
     */
    private static final class StrongCache {

        private static final int MAX_ENTRIES = 5000;
        private static final int THRESHOLD = 3750;

        // A map from blockNumber => weak/strong checksums & sourceLength.
        private final TLongObjectHashMap<CachedBlock> cache = new TLongObjectHashMap<CachedBlock>(MAX_ENTRIES);

        public boolean initSeeding(int num) {
            // if we have over the threshold, just clear the cache
            if (num > THRESHOLD) {
                // More than 3750 incoming blocks drops the whole cache and returns true.
                cache.clear();
                return true;
            }

            // remove any extra entries from the seeding cache
            if (cache.size() > MAX_ENTRIES) {
                // Example: 6000 entries gives numToRemove 2250. The procedure drops the first 2251
                // entries in hash iteration order, not block order, and keeps 3749.
                final int numToRemove = cache.size() - THRESHOLD;
                cache.retainEntries(new TLongObjectProcedure<CachedBlock>() {

                    private int count;

                    @Override
                    public boolean execute(long key, CachedBlock value) {
                        // count starts at 0, so entries 0 through numToRemove are dropped.
                        return count++ > numToRemove;
                    }

                });
            }
            return false;
        }

        public void clear() {
            cache.clear();
        }

        public CachedBlock addToCache(long blockNumber, int weakChecksum, MD5Value strongChecksum, int sourceLength) {
            CachedBlock block = new CachedBlock(weakChecksum, strongChecksum, sourceLength);
            cache.put(blockNumber, block);
            return block;
        }

        public CachedBlock get(long blockNumber) {
            return cache.get(blockNumber);
        }

        public void removeFromCache(long blockNumber) {
            cache.remove(blockNumber);
        }

        @Override
        public String toString() {
            return "StrongCache [cache.size()=" + (cache != null ? cache.size() : "na") + "]";
        }
    }

    /**
     * weakChecksum is stored, but lookups compare only strongChecksum and sourceLength.
     */
    private static final class CachedBlock {

        final int weakChecksum;
        final MD5Value strongChecksum;
        final int sourceLength;

        public CachedBlock(int weakChecksum, MD5Value strongChecksum, int sourceLength) {
            this.weakChecksum = weakChecksum;
            this.strongChecksum = strongChecksum;
            this.sourceLength = sourceLength;
        }

    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("BlockLookupCache[");
        buffer.append(weakCache);
        buffer.append(strongCache);
        buffer.append("]");
        return buffer.toString();
    }

}
