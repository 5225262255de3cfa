package com.renrilin.jna.leveldb.api;

import com.renrilin.jna.leveldb.LevelDBJNA;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Map;

/**
 * Encapsulates functionality for a LevelDB iterator.
 *
 */
public class DBIterator implements AutoCloseable
{
    /**
     * Volatile and set to null by close(); null marks the iterator as closed for checkState.
     */
    private volatile LevelDBJNA.leveldb_iterator_t it;
    /**
     * Notified on close so the DB's open-iterator count stays accurate.
     */
    private final DB db;

    public DBIterator(final LevelDBJNA.leveldb_iterator_t iterator, DB db)
    {
        this.it = iterator;
        this.db = db;
    }

    /**
     * An iterator is either positioned at a key/value pair, or not valid. This method returns true if the iterator is
     * valid.
     *
     * @return boolean
     */
    public boolean valid()
    {
        checkState();
        return Util.fromByte(LevelDBJNA.leveldb_iter_valid(it));
    }

    /**
     * Get both the key and value of the current entry (iterator must be valid).
     *
     * @return Map.Entry<byte[], byte[]>
     * @throws IOException
     */
    public Map.Entry<byte[], byte[]> get() throws IOException
    {
        byte[] key = key();
        byte[] val = value();
        if (key == null || val == null)
            return null;
        return new AbstractMap.SimpleImmutableEntry<byte[], byte[]>(key, val);
    }

    /**
     * Return the key for the current entry (iterator must be valid).
     *
     * @return byte[]
     * @throws IOException
     */
    public byte[] key() throws IOException
    {
        // The native key and value calls require a valid position, so this throws
        // IllegalStateException first.
        checkValid();
        LevelDBJNA.size_t_ptr lenptr = new LevelDBJNA.size_t_ptr();
        Pointer result = LevelDBJNA.leveldb_iter_key(it, lenptr);
        checkError();
        // Copied immediately, because the native buffer is only valid until the iterator moves.
        return result.getByteArray(0, lenptr.getValue().intValue());
    }

    /**
     * Return the value for the current entry (iterator must be valid).
     *
     * @return byte[]
     * @throws IOException
     */
    public byte[] value() throws IOException
    {
        checkValid();
        LevelDBJNA.size_t_ptr lenptr = new LevelDBJNA.size_t_ptr();
        Pointer result = LevelDBJNA.leveldb_iter_value(it, lenptr);
        checkError();
        return result.getByteArray(0, lenptr.getValue().intValue());
    }

    /**
     * Move to the next entry.
     *
     * @throws IllegalStateException
     */
    public void next()
    {
        // Moving an iterator that is not positioned at an entry is refused. Use seek or
        // seekToFirst to reposition it.
        checkValid();
        LevelDBJNA.leveldb_iter_next(it);
    }

    /**
     * Move to the previous entry.
     *
     * @throws IllegalStateException
     */
    public void prev()
    {
        checkValid();
        LevelDBJNA.leveldb_iter_prev(it);
    }

    /**
     * Position at the first entry with a key >= target.
     *
     * @param target
     */
    public void seek(byte[] target)
    {
        // Seeking only needs an open iterator, not a valid position.
        checkState();
        LevelDBJNA.leveldb_iter_seek(it, target, new LevelDBJNA.size_t(target.length));
    }

    /**
     * Position at the first entry in the database.
     *
     * @throws IllegalStateException
     */
    public void seekToFirst()
    {
        checkState();
        LevelDBJNA.leveldb_iter_seek_to_first(it);
    }

    /**
     * Position at the last entry in the database.
     *
     * @throws IllegalStateException
     */
    public void seekToLast()
    {
        checkState();
        LevelDBJNA.leveldb_iter_seek_to_last(it);
    }

    /**
     * Release the native iterator and notify the owning DB.
     *
     * @throws IllegalStateException
     */
    @Override
    public synchronized void close()
    {
        // checkState runs before the try, so a second close() throws without reporting to the DB
        // again; the finally block reports even when the destroy throws.
        checkState();
        try
        {
            LevelDBJNA.leveldb_iter_destroy(it);
            it = null;
        }
        finally
        {
            db.handleIteratorClosed();
        }
    }

    /**
     * Close the iterator if it was never closed.
     *
     * @see java.lang.Object#finalize()
     */
    @Override
    public synchronized void finalize()
    {
        // Runs close() only for iterators never closed, so a closed iterator does not report to
        // the DB again.
        if (it != null)
            close();
    }

    /**
     * @throws IllegalStateException
     */
    private void checkState() throws IllegalStateException
    {
        if (it == null)
            throw new IllegalStateException();
    }

    /**
     * @throws IllegalStateException
     */
    private void checkValid() throws IllegalStateException
    {
        checkState();
        if (!valid())
            throw new IllegalStateException();
    }

    /**
     * Throws when there was an iterator error
     *
     * @throws IOException
     */
    private void checkError() throws IOException
    {
        // Iterator errors come only from a separate call, so this is checked after each key or
        // value read.
        PointerByReference errptr = new PointerByReference();
        LevelDBJNA.leveldb_iter_get_error(it, errptr);
        Util.checkError(errptr);
    }
}
