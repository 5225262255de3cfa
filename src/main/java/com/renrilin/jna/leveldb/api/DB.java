package com.renrilin.jna.leveldb.api;

import com.renrilin.jna.leveldb.LevelDBJNA;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.google.common.base.Preconditions;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * LevelDB DB class.
 * <p/>
 * When you are done using the DB, you should call {@link #close()}.
 * <p/>
 * To force the database to wait for iterators, we increment iteratorCount by one every time a new iterator is created.
 * If iteratorCount is 0, then it means all iterators have been closed.
 *
 */
public class DB implements AutoCloseable
{
    @PropertyContainer
    private static class Config
    {
        /**
         * Read at each close(), so a changed value applies without restart. Defaults to 10000 ms.
         */
        @Property(name = "c42.leveldb.timeoutOnClose", defaultValue = "10000", requiresRestart = false)
        @PropertyDescription("Time in milliseconds a DB will wait for iterators to close before closing itself")
        public static final IntProperty TIMEOUT_ON_CLOSE = IntProperty.create();
    }

    /* DBs needs to be thread-safe. Use this monitor to synchronize iterator and close() related calls */
    private final Object[] MONITOR = new Object[0];

    /**
     * Number of iterators from iterator() not yet reported closed. It changes only while MONITOR
     * is held.
     */
    private final AtomicInteger iteratorCount = new AtomicInteger(0);
    /**
     * Flips once from true to false. The compareAndSet in close() lets exactly one caller release
     * the native handles.
     */
    private final AtomicBoolean open = new AtomicBoolean(true);
    private boolean closedCleanly;

    private static final Logger log = LoggerFactory.getLogger(DB.class);
    private LevelDBJNA.leveldb_t db;
    private LevelDBJNA.leveldb_writeoptions_t writeOpts;
    private LevelDBJNA.leveldb_readoptions_t readOpts;
    private DBFactory.NativeComparatorContainer comparator;
    private LevelDBJNA.leveldb_cache_t blockCache;
    private final boolean readOnly;
    private final File path;

    /**
     * The DB owns db, comparator and blockCache from here on, plus the read and write option
     * objects created below. close() destroys all of them.
     */
    DB(LevelDBJNA.leveldb_t db, DBFactory.NativeComparatorContainer comparator,
        LevelDBJNA.leveldb_cache_t blockCache, Options opts, File path)
    {
        this.db = db;
        this.writeOpts = toWriteOptions(opts);
        this.readOpts = toReadOptions(opts);
        this.comparator = comparator;
        this.blockCache = blockCache;
        this.readOnly = opts.readOnly();
        this.path = path;
        this.closedCleanly = true;
    }


    /**
     * Set the database entry for "key" to "value".
     *
     * @throws IOException
     * @throws IllegalStateException
     */
    public void put(final byte[] key, final byte[] val) throws IOException, IllegalStateException
    {
        // The read-only check runs first, so a write on a closed read-only DB reports read-only.
        checkWriteable();
        checkState();
        PointerByReference errptr = new PointerByReference();
        LevelDBJNA.leveldb_put(db, writeOpts, key, new LevelDBJNA.size_t(key.length), val,
                new LevelDBJNA.size_t(val.length), errptr);
        Util.checkError(errptr);
    }

    /**
     * Accumulate multiple inserts/deletes in an atomic write-batch.
     *
     * @return The write batch to use.
     */
    public WriteBatch createWriteBatch()
    {
        checkWriteable();
        LevelDBJNA.leveldb_writebatch_t batch = LevelDBJNA.leveldb_writebatch_create();
        return new WriteBatch(batch);
    }

    /**
     * Execute the write-batch operations.
     *
     * @param batch
     *        The batch to write.
     * @throws IOException
     */
    public void write(final WriteBatch batch) throws IOException
    {
        checkWriteable();
        checkState();
        PointerByReference errptr = new PointerByReference();
        LevelDBJNA.leveldb_write(db, writeOpts, batch.getBatch(), errptr);
        Util.checkError(errptr);
    }

    /**
     * Convenience method for removing an entry from the database.
     *
     * @throws IOException
     */
    public void delete(final byte[] key) throws IOException
    {
        checkWriteable();
        checkState();
        PointerByReference errptr = new PointerByReference();
        LevelDBJNA.leveldb_delete(db, writeOpts, key, new LevelDBJNA.size_t(key.length), errptr);
        Util.checkError(errptr);
    }

    /**
     * Get the value for the input key. Will return null if the key was not found.
     *
     * @param key
     * @return null if key does not exist, otherwise, the byte array of the value.
     * @throws IOException,
     *         IllegalStateException
     */
    public byte[] get(final byte[] key) throws IOException
    {
        checkState();
        PointerByReference errptr = new PointerByReference();
        LevelDBJNA.size_t_ptr vallen = new LevelDBJNA.size_t_ptr();
        Pointer result = LevelDBJNA.leveldb_get(db, readOpts, key, new LevelDBJNA.size_t(key.length), vallen,
                errptr);
        try
        {
            Util.checkError(errptr);
        }
        catch (CorruptionException e)
        {
            // Corruption is logged and treated as a missing value
            log.warn("Corruption detected in archive with path={}, message={}", path.getAbsolutePath(),
                    e.getMessage());
            return null;
        }

        // A null result with no error means the key is absent.
        if (result == null)
        {
            return null;
        }

        // Copy into the Java heap before leveldb_free; the native buffer is gone afterwards.
        final byte[] val = result.getByteArray(0, vallen.getValue().intValue());
        LevelDBJNA.leveldb_free(result);
        return val;
    }

    /**
     * Get an iterator over the database. Make sure to close this when you're done with it in order to avoid leaking
     * memory.
     *
     * @return DBIterator
     */
    public DBIterator iterator()
    {
        LevelDBJNA.leveldb_iterator_t iterator;
        // Checking state, creating the iterator and counting it under MONITOR keeps close() from
        // running in between. Once close() holds the monitor, open is false and new iterators are
        // refused.
        synchronized (MONITOR)
        {
            checkState();
            iterator = LevelDBJNA.leveldb_create_iterator(db, readOpts);
            iteratorCount.incrementAndGet();
            return new DBIterator(iterator, this);
        }
    }

    /**
     * Decrement {@link #iteratorCount} by one and notify all if there are no more iterators
     */
    protected void handleIteratorClosed()
    {
        synchronized (MONITOR)
        {
            // Extra closes are only logged, so the count never drops below zero.
            if (iteratorCount.get() <= 0)
                log.warn("Attempting to close more iterators than were opened");
            else
                iteratorCount.decrementAndGet();

            // Wakes waitForIteratorClose once no iterators remain.
            if (iteratorCount.get() <= 0)
                MONITOR.notifyAll();
        }
    }

    /**
     * Waits up to the configured timeout for all iterators to close.
     *
     * @return true if all iterators were closed
     */
    private boolean waitForIteratorClose()
    {
        // A negative timeout would make wait() throw, coerce into 0
        long timeout = LangUtils.boundMin(Config.TIMEOUT_ON_CLOSE.getValue(), 0);
        synchronized (MONITOR)
        {
            Stopwatch timeWaited = new Stopwatch();
            // Both conditions are re-checked after every wake, since wait() can return spuriously
            // or by timeout. For example, with timeout 10000 and 3000 ms elapsed, the next wait is
            // for 7000 ms.
            while (iteratorCount.get() >= 1 && timeWaited.getElapsed() <= timeout)
            {
                long timeRemaining = LangUtils.boundMin((timeout - timeWaited.getElapsed()), 1l);
                try
                {
                    // a call to handleIteratorClosed will brings us out of this call
                    MONITOR.wait(timeRemaining);
                }
                catch (InterruptedException e)
                {
                    // Abandon immediately when we are interrupted
                    break;
                }
            }

            if (iteratorCount.get() <= 0)
            {
                log.debug("All iterators closed sucessfully. Shutting down the database.");
                return true;
            }
            else
            {
                log.info("Unable to close all iterators. Forcibly shutting down the database.");
                return false;
            }
        }
    }

    /**
     * Close the database, waiting for open iterators up to the configured timeout, and release the native
     * resources.
     */
    @Override
    public void close()
    {
        // Only the first call proceeds. Later calls, including the one from finalize(), return at
        // once.
        if (!open.compareAndSet(true, false))
        {
            log.info("Trying to close a DB that is already closed");
            return;
        }

        // MONITOR is held for the whole shutdown. MONITOR.wait inside waitForIteratorClose
        // releases it, so iterators can still report closing.
        synchronized (MONITOR)
        {
            closedCleanly = waitForIteratorClose();
            // The database is closed before the comparator and cache are destroyed, because an
            // open database still uses them. This happens even when iterators remain open.
            LevelDBJNA.leveldb_close(db);
            LevelDBJNA.leveldb_writeoptions_destroy(writeOpts);
            LevelDBJNA.leveldb_readoptions_destroy(readOpts);
            if (comparator != null)
                LevelDBJNA.leveldb_comparator_destroy(comparator.getNativeComparator());
            if (blockCache != null)
                LevelDBJNA.leveldb_cache_destroy(blockCache);
            // Nulled so the native handles cannot be destroyed twice.
            db = null;
            writeOpts = null;
            readOpts = null;
            comparator = null;
            blockCache = null;
        }
    }

    /**
     * @return true if the iterators closed cleanly (which means that they were all closed before the database was shut
     * down).
     */
    boolean isClosedCleanly()
    {
        return closedCleanly;
    }

    /**
     * @see java.lang.Object#finalize()
     */
    @Override
    public void finalize()
    {
        if (open.get())
            close();
    }

    /**
     * Compact all the key/val pairs in the entire database.
     *
     * @throws IllegalStateException
     */
    public void compact()
    {
        checkWriteable();
        compactRange(null, null);
    }

    /**
     * Compact all the key/val pairs in the input range.
     *
     * @param start
     * @param limit
     * @throws IllegalStateException
     */
    public void compactRange(final byte[] start, final byte[] limit)
    {
        checkWriteable();
        checkState();
        // A null bound is passed as a null pointer with length 0, which LevelDB treats as
        // open-ended. That is how compact() covers the whole database.
        LevelDBJNA.size_t startLength = new LevelDBJNA.size_t(start != null ? start.length : 0);
        LevelDBJNA.size_t limitLength = new LevelDBJNA.size_t(limit != null ? limit.length : 0);
        LevelDBJNA.leveldb_compact_range(db, start, startLength, limit, limitLength);
    }

    public long getApproximateSize(final byte[] start, final byte[] limit)
    {
        Preconditions.checkNotNull(start);
        Preconditions.checkNotNull(limit);

        checkState();
        // The C call takes arrays of key pointers and lengths, with numRanges entries. Here each
        // array holds exactly one entry, and sizes receives one 64-bit estimate.
        LevelDBJNA.size_t_ptr startLength = new LevelDBJNA.size_t_ptr(start.length);
        LevelDBJNA.size_t_ptr limitLength = new LevelDBJNA.size_t_ptr(limit.length);

        // The keys are copied into native memory because the C side expects a char** array. JNA's
        // Memory rejects a size of 0, so an empty start or limit throws here.
        Memory startMem = new Memory(start.length);
        startMem.write(0, start, 0, start.length);
        Memory limitMem = new Memory(limit.length);
        limitMem.write(0, limit, 0, limit.length);
        PointerByReference startPtr = new PointerByReference(startMem);
        PointerByReference limitPtr = new PointerByReference(limitMem);

        LongByReference sizes = new LongByReference();
        LevelDBJNA.leveldb_approximate_sizes(db, 1, startPtr, startLength, limitPtr, limitLength, sizes);
        return sizes.getValue();
    }

    public boolean isReadOnly()
    {
        return this.readOnly;
    }

    /**
     * Counts the size of the database. This is an O(n) operation and should not be considered fast.
     *
     * @return The number of rows in the table.
     */
    public long size()
    {
        // try-with-resources closes the iterator even if counting throws, so a later close() is
        // not kept waiting.
        try (DBIterator it = iterator())
        {
            int size = 0;
            it.seekToFirst();
            for (; it.valid(); it.next())
                size++;
            return size;
        }
    }

    /**
     * @return true if open, false if closed
     */
    protected boolean isOpen()
    {
        return open.get();
    }

    /**
     * @throws IllegalStateException
     *         if the database is read-only.
     */
    private void checkWriteable() throws IllegalStateException
    {
        if (readOnly)
            throw new IllegalStateException("Write operation attempted on a read-only DB");
    }

    /**
     * @throws IllegalStateException
     *         if the DB is closed.
     */
    private void checkState() throws IllegalStateException
    {
        if (!open.get())
            throw new IllegalStateException("Operation attempted on a DB that is not open");
    }

    private static LevelDBJNA.leveldb_writeoptions_t toWriteOptions(final Options opts)
    {
        LevelDBJNA.leveldb_writeoptions_t writeOpts = LevelDBJNA.leveldb_writeoptions_create();
        LevelDBJNA.leveldb_writeoptions_set_sync(writeOpts, Util.toByte(opts.sync()));
        return writeOpts;
    }

    private static LevelDBJNA.leveldb_readoptions_t toReadOptions(final Options opts)
    {
        LevelDBJNA.leveldb_readoptions_t readOpts = LevelDBJNA.leveldb_readoptions_create();
        LevelDBJNA.leveldb_readoptions_set_verify_checksums(readOpts, Util.toByte(opts.verifyChecksums()));
        return readOpts;
    }

}
