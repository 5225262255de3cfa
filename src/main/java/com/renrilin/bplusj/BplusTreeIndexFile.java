/*
 * Wraps a BplusTreeLong tree kept in one random-access file, which maps byte-array keys to long
 * positions. open and clear both go through init, which opens the file read-write. If the file is
 * longer than the tree header it loads the existing tree; otherwise it builds a new one with
 * 32-byte nodes. Each public operation sends any Throwable to handleException. That method ignores
 * missing keys, only logs bad key values, and for buffer-file, tree or stack-overflow errors
 * deletes and rebuilds the file, then throws BplusTreeCleared so callers can repopulate it. Key
 * and value iteration walk the tree with firstKey and nextKey.
 */
package com.renrilin.bplusj;

import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFileIOException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOIterator;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sourceforge.BplusJ.BplusJ.BplusTreeBadKeyValue;
import net.sourceforge.BplusJ.BplusJ.BplusTreeException;
import net.sourceforge.BplusJ.BplusJ.BplusTreeKeyMissing;
import net.sourceforge.BplusJ.BplusJ.BplusTreeLong;
import net.sourceforge.BplusJ.BplusJ.BufferFileException;

public final class BplusTreeIndexFile {

    private static final Logger log = Logger.getLogger(BplusTreeIndexFile.class.getName());

    /**
     * Node size given to initializeInStream, so it applies only when a new file is built; an
     * existing file is loaded without it.
     */
    private static final int NODE_SIZE = 32;

    /**
     * Passed to setFootPrintLimit after every successful init to cap the number of tree nodes held
     * in memory.
     */
    private static final int NUM_NODES_IN_FIFO_CACHE = 1000;

    // The B+J index file
    protected BplusTreeLong index;
    /**
     * File path used by init, delete, length and copyFromAnother; it is fixed at construction.
     */
    protected String indexPath;
    /**
     * Key length used only when init creates a fresh tree; a loaded file keeps whatever it was
     * built with.
     */
    protected int keyLength;

    /**
     * When true, open runs a correcting recovery once after init and then clears the flag.
     */
    private boolean recover;
    /**
     * Re-entry guard for handleException: while it is set, a nested call only logs a warning and
     * returns without throwing.
     */
    private boolean handlingException;

    /**
     * Only stores settings; nothing touches the disk until open or clear calls init, and the other
     * operations need index to be set by then.
     */
    public BplusTreeIndexFile(String path, int keyLength) {
        this.indexPath = path;
        this.keyLength = keyLength;
    }

    public String getPath() {
        return indexPath;
    }

    /**
     * A failure while opening or recovering goes through handleException, so a corrupt file can be
     * rebuilt empty and BplusTreeCleared thrown from here.
     */
    public void open() throws IOException {
        try {
            init();

            if (recover) {
                recover(true);
                recover = false;
            }
        }
        catch (Throwable e) {
            handleException("Exception opening", e);
        }
    }

    /**
     * Does nothing but log when the tree is already open, so calling it twice is harmless.
     */
    protected void init() throws Exception {
        if (!isOpen()) {
            if (log.isLoggable(Level.FINEST)) {
                log.finest("BplusTreeIndexFile: init() " + this);
            }
            // Set up the B+J file
            File file = new File(indexPath);
            // Mode "rw" creates the file when absent, so the check below relies on the file's
            // length to tell a new file from an existing one.
            RandomAccessFile raf = new RandomAccessFile(file, "rw");

            // A file no longer than the header prefix, such as the empty file written by
            // writeEmpty, is treated as new and initialized from scratch.
            if (file.exists() && file.length() > BplusTreeLong.HEADERPREFIX.length) {
                index = BplusTreeLong.setupFromExistingStream(raf);
            }
            else {
                index = BplusTreeLong.initializeInStream(raf, keyLength, NODE_SIZE);
            }

            // Limit the number of nodes in memory.
            index.setFootPrintLimit(NUM_NODES_IN_FIFO_CACHE);
        }
        else {
            if (log.isLoggable(Level.FINEST)) {
                log.finest("BplusTreeIndexFile already open. " + this);
            }
        }
    }

    /**
     * False before the first init and whenever the tree reports itself closed.
     */
    public boolean isOpen() {
        return index != null ? index.isOpen() : false;
    }

    /**
     * Commit and shutdown have separate try blocks, so a failed commit still reaches shutdown;
     * errors here are only logged and never thrown.
     */
    public void close() {
        if (index != null && index.isOpen()) {
            if (log.isLoggable(Level.FINEST)) {
                log.finest("BplusTreeIndexFile: close() " + this);
            }
            try {
                index.commit();
            }
            catch (StackOverflowError e) {
                log.warning("StackOverflowError calling Commit() while closing! " + this + ", " + e);
            }
            catch (Throwable e) {
                DebugException d =
                    new DebugException("Exception calling Commit() while closing " + this + ", " + e, e);
                log.log(Level.WARNING, d.getMessage(), d);
            }

            try {
                index.shutdown();
            }
            catch (Throwable e) {
                DebugException d =
                    new DebugException("Exception calling Shutdown() while closing " + this + ", " + e, e);
                log.log(Level.WARNING, d.getMessage(), d);
            }
        }
    }

    /**
     * Reads the size straight from disk and gives 0 when the file does not exist.
     */
    public long length() {
        // Get the size of only the index file.
        return new File(indexPath).length();
    }

    public void clear() throws IOException {
        try {
            reset();
        }
        catch (Throwable e) {
            handleException("Exception clearing", e);
        }
    }

    /**
     * Order matters: delete closes the tree and removes or empties the file, so the following init
     * always builds a fresh tree.
     */
    private void reset() throws Exception {

        delete();
        init();
    }

    /**
     * Returns true when the file was removed or never existed; on false it truncates any remaining
     * file to zero bytes so the next init starts empty.
     */
    public boolean delete() {
        boolean ok = false;
        File idx = new File(indexPath);

        // First, close down the B+J resources so we can delete them.
        close();

        try {
            ok = idx.exists() ? idx.delete() : true;
        }
        catch (Throwable e) {
            log.log(Level.WARNING, "Exception deleting files! " + this + ", " + e, e);
            ok = false;
        }

        if (!ok) {
            // We weren't able to delete the file, so overwrite it with empty content.
            log.warning("Failed to delete files.  Writing empty content.");
            if (idx.exists()) {
                writeEmpty(indexPath);
            }
        }

        return ok;
    }

    /**
     * Failures are only logged, so delete still returns its result.
     */
    private void writeEmpty(String path) {
        try {
            FileUtility.writeBytes(path, new byte[0]);
        }
        catch (Throwable e) {
            log.log(Level.WARNING, "Exception writing empty content - path=" + path + ", " + e, e);
        }
    }

    public void removeKey(ByteArray key) throws IOException {
        removeKey(key, true);
    }

    /**
     * Passing commit=false lets a caller batch several changes and call commit once afterwards.
     */
    public void removeKey(ByteArray key, boolean commit) throws IOException {
        try {
            index.removeKey(key);
            if (commit) {
                index.commit();
            }
        }
        catch (Throwable e) {
            handleException("Exception removing key", e);
        }
    }

    /**
     * Null means the tree is empty, or an error was swallowed or reset by handleException.
     */
    public ByteArray firstKey() throws IOException {
        ByteArray first = null;
        try {
            first = index.firstKey();
        }
        catch (Throwable e) {
            handleException("Exception getting first", e);
        }
        return first;
    }

    public ByteArray nextKey(ByteArray afterThisKey) throws IOException {
        ByteArray next = null;
        try {
            next = index.nextKey(afterThisKey);
        }
        catch (Throwable e) {
            handleException("Exception getting next", e);
        }
        return next;
    }

    public boolean containsKey(ByteArray key) throws IOException {
        boolean found = false;
        try {
            found = index.containsKey(key);
        }
        catch (Throwable e) {
            handleException("Exception in containsKey", e);
        }
        return found;
    }

    public void recover(boolean correctErrors) throws IOException {
        try {
            index.recover(correctErrors);
        }
        catch (Throwable e) {
            handleException("Exception recovering", e);
        }
    }

    public IOIterator<ByteArray> keyIterator() {
        return new KeyIterator();
    }

    public IOIterator<Long> valueIterator() {
        return new ValueIterator(new KeyIterator());
    }

    /**
     * Walks every key on each call, so the cost grows with the size of the tree.
     */
    public int getNumberOfKeys() throws IOException {
        int numKeys = 0;

        ByteArray key = firstKey();
        while (key != null) {
            numKeys++;
            key = nextKey(key);
        }
        return numKeys;
    }

    public Collection<ByteArray> getKeys() throws IOException {
        List<ByteArray> keys = new ArrayList<ByteArray>();

        ByteArray key = firstKey();
        while (key != null) {
            keys.add(key);
            key = nextKey(key);
        }
        return keys;
    }

    /**
     * Values come out in key order; a key whose lookup fails quietly contributes -1.
     */
    public Collection<Object> getValues() throws IOException {
        List<Object> values = new ArrayList<Object>();

        ByteArray key = firstKey();
        while (key != null) {
            Object value = getPosition(key);
            values.add(value);

            key = nextKey(key);
        }
        return values;
    }

    /**
     * Cases are checked in order: missing key returns quietly; bad key value is logged and
     * returns; buffer-file, tree and stack-overflow errors rebuild the file and throw
     * BplusTreeCleared. Any other error becomes DataFileIOException only when the index file
     * exists, and otherwise returns quietly. For example, an uninitialised index makes index calls
     * fail with NullPointerException; with no file on disk, that error is dropped.
     */
    protected void handleException(String msg, Throwable e) throws IOException {
        // This is a "last chance" cleanup.  Check to see if we're not already doing this.
        if (!handlingException) {
            try {
                handlingException = true;

                msg += " " + this + ", " + e;

                boolean reset = false;

                if (e instanceof BplusTreeKeyMissing) {
                    // This isn't a real exception.  Swallow it.
                    return;
                }
                else if (e instanceof BplusTreeBadKeyValue) {
                    log.log(Level.WARNING, msg, e);
                    return;
                }
                // These leave the file unusable, so clear it and let the caller re-populate the data.
                else if (e instanceof BufferFileException) {
                    reset = true;
                }
                else if (e instanceof BplusTreeException) {
                    reset = true;
                }
                else if (e instanceof StackOverflowError) {
                    reset = true;
                }

                if (reset) {
                    log.warning("RESETTING BPlus file! " + msg);
                    try {
                        reset();
                    }
                    catch (Exception e1) {
                        log.log(Level.WARNING, "Exception resetting BPlus file! " + this + ", " + e1, e1);
                    }
                    // Thrown even when reset itself failed, so the caller always learns that the
                    // data is gone.
                    throw new BplusTreeCleared("" + getPath(), e);
                }
                else {
                    // Only report this if the file exists
                    if (new File(indexPath).exists()) {
                        throw new DataFileIOException(msg, e);
                    }
                }
            }
            finally {
                // Cleared in finally so that a throw from the block above does not leave later
                // errors ignored.
                handlingException = false;
            }
        }
        else {
            log.warning("Already handling exception in BPlusTree!");
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("path = ").append(indexPath);
        buffer.append(", keyLength = ").append(keyLength);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * hasNext advances the cursor and next only returns the current key, so each next must follow
     * exactly one hasNext. For keys a and b, successive hasNext calls yield a, b, then false; one
     * more call restarts at a.
     */
    public class KeyIterator implements IOIterator<ByteArray> {

        private ByteArray key;

        public boolean hasNext() throws IOException {
            if (key == null) {
                key = firstKey();
            }
            else {
                key = nextKey(key);
            }
            return key != null;
        }

        public ByteArray next() throws IOException {
            if (key != null) {
                return key;
            }
            else {
                throw new NoSuchElementException("next(): No key " + this);
            }
        }

        /**
         * Removes and commits the current key right away through removeKey.
         */
        public void remove() throws IOException {
            if (key != null) {
                removeKey(key);
            }
            else {
                throw new IllegalStateException("remove(): No key " + this);
            }
        }
    }

    /**
     * Reuses the key cursor and looks up each key's position, so a key that has vanished yields
     * -1.
     */
    public class ValueIterator implements IOIterator<Long> {

        private final KeyIterator keyIterator;

        public ValueIterator(KeyIterator keyIterator) {
            this.keyIterator = keyIterator;
        }

        public boolean hasNext() throws IOException {
            return keyIterator.hasNext();
        }

        public Long next() throws IOException {
            ByteArray key = keyIterator.next();
            return getPosition(key);
        }

        public void remove() throws IOException {
            keyIterator.remove();
        }
    }

    /**
     * Does nothing when the other file is absent; otherwise closes and deletes this index and then
     * copies the bytes over. The tree is left closed, so open must be called before use.
     */
    public void copyFromAnother(BplusTreeIndexFile another) throws IOException {
        File otherIndex = new File(another.getPath());
        if (otherIndex.exists()) {
            delete();
            File index = new File(getPath());
            FileUtility.copyFile(otherIndex, index);
        }
    }

    /**
     * Gives -1 when the key is absent or an error was swallowed; a reset error instead throws.
     */
    public long getPosition(ByteArray key) throws IOException {
        long pos = -1;
        try {
            pos = index.get(key);
        }
        catch (BplusTreeKeyMissing e) {
            // Just swallow this exception.
        }
        catch (Throwable e) {
            handleException("Exception getting", e);
        }
        return pos;
    }

    public void set(ByteArray key, long position) throws IOException {
        set(key, position, true);
    }

    public void set(ByteArray key, long position, boolean commit) throws IOException {
        try {
            index.set(key, position);
            if (commit) {
                index.commit();
            }
        }
        catch (Throwable e) {
            handleException("Exception setting", e);
        }
    }

    /**
     * Skips the commit when the tree is not open, unlike abort, which calls the tree directly.
     */
    public void commit() throws IOException {
        try {
            if (isOpen()) {
                index.commit();
            }
        }
        catch (Throwable e) {
            handleException("Exception committing", e);
        }
    }

    public void abort() throws IOException {
        try {
            index.abort();
        }
        catch (Throwable e) {
            handleException("Exception aborting", e);
        }
    }
}
