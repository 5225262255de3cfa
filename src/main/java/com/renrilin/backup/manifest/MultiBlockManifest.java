/*
 * Spreads one logical block manifest over several subfolders of a directory, each holding its own
 * manifest of type T for a range of block numbers starting at the number encoded in the folder
 * name. An array of Pointer objects maps each starting block number to its folder and manifest.
 * The array is kept sorted newest first and is swapped wholesale under a private monitor. Most
 * methods take a snapshot of it and forward the call to one folder or to every folder. Lookups by
 * block number pick the newest folder whose start is not above the number, while lookups by
 * overall record number walk folders oldest first, summing record counts. New records go to the
 * newest folder, and a fresh folder starting at the record's block number is created when that
 * folder is full or, for existing records, when the block number jumps too far; folders open
 * lazily once open() has been called, and close() closes them all.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.DataFile;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.FileLockException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Block manifest split across subfolders. Each folder is named by a prefix and its starting block number padded to
 * 19 digits, and holds a regular block manifest.
 */
public abstract class MultiBlockManifest<T extends IBlockManifest> implements IBlockManifest
{
    private static final Logger log = Logger.getLogger(MultiBlockManifest.class.getName());

    /**
     * Put in front of the folder prefix in temp mode; makeFoldersPermanent later renames folders
     * by stripping it.
     */
    private static final String TEMP_PREFIX = "~";
    private static final String PAD = "0";
    /**
     * Largest allowed jump between the newest folder's last block number and an existing record
     * being added before a new folder is started.
     */
    private static final int MAX_BLOCK_NUMBER_GAP = 10 * 1000;

    /**
     * Record count at which new (non-existing) records roll over to a fresh folder: 5,500,000 × 30
     * = 165,000,000.
     */
    private static final long MAX_RECORDS_PER_FOLDER = 5500000L * 30L;

    private final String prefix;
    /**
     * Used to cut the digits off a folder name when parsing its starting block number.
     */
    private final int prefixLen;
    /**
     * The prefix followed by exactly 19 digits. Because String.matches needs a full match, a
     * temp-mode instance sees only "~" folders and a normal one only the others.
     */
    private final String folderPattern;

    private final File manifestPath;
    /**
     * Kept so startAnotherBlockManifest and resetInitialPointer can hand it to folders they
     * create.
     */
    private IBlockManifestHandler handler;
    private final boolean tempMode;

    /**
     * Sorted by starting block number, largest first: index 0 is the latest folder, the last index
     * the earliest. Only setPointersArray assigns it, always to a new array and under
     * pointerMonitor, so a copied snapshot never changes under a caller.
     */
    private Pointer[] pointers;
    /**
     * Guards the pointers array separately from this object's own monitor; the synchronized
     * methods here take this first and then pointerMonitor.
     */
    private final PointerMonitor pointerMonitor = new PointerMonitor();

    /**
     * Set by open() and cleared by close(); Pointer.open opens a folder's manifest only while this
     * is true.
     */
    private boolean open;

    public MultiBlockManifest(String manifestPath)
    {
        this(manifestPath, false);
    }

    /**
     * @param tempMode if true, puts a temp flag on folders when creating new folders and when loading folders.
     */
    public MultiBlockManifest(String manifestPath, boolean tempMode)
    {
        this.tempMode = tempMode;
        this.manifestPath = new File(manifestPath);
        // Temp folders carry the "~" in front, so temp and permanent folders in the same directory
        // are never mixed in one instance.
        this.prefix = ((tempMode) ? TEMP_PREFIX : "") + "cpbf";
        this.prefixLen = prefix.length();
        this.folderPattern = prefix + "\\d{19}";

        // Must run after the fields above, since the scan uses manifestPath, prefix and
        // folderPattern. It calls the abstract newPointer while this constructor is still running,
        // before any subclass constructor body, so subclass fields are not yet set when newPointer
        // first runs.
        initPointers();
    }

    /**
     * Rebuilds the pointer array from the folders on disk without opening any of them, replacing
     * the previous array. Invalid folders are deleted by getValidFolders, and names whose digits
     * do not parse as a long are logged and skipped. Only when no valid folder exists is a first
     * folder, starting at block 0, created.
     */
    private void initPointers()
    {
        List<Pointer> list = new ArrayList<Pointer>();

        List<File> folders = getValidFolders();
        if (folders.size() > 0)
        {
            for (File folder : folders)
            {
                String name = folder.getName();
                try
                {
                    // The 19 digits after the prefix; a value above Long.MAX_VALUE fails to parse
                    // and lands in the catch below.
                    long blockNumber = Long.valueOf(name.substring(prefixLen));
                    Pointer pointer = newPointer(blockNumber, folder.getPath());
                    list.add(pointer);
                }
                catch (NumberFormatException e)
                {
                    // invalid folder?!?!?
                    log.warning("Invalid block number for  folder " + folder + ", e=" + e + ", " + this);
                }
            }
        }
        else
        {
            // make first folder starting from blocknumber zero
            String folder = makeFolder(0L);

            // Only this branch creates a folder, so if folders exist but none of their names
            // parse, the array ends up empty.
            Pointer firstPointer = newPointer(0L, folder);
            list.add(firstPointer);
        }

        // Sorting happens inside, so the order in which the disk listing returned folders does not
        // matter.
        setPointersArray(list);
    }

    /**
     * Snapshot taken under the monitor so callers can loop without holding it; appends or removals
     * made later do not appear in the copy.
     */
    protected final Pointer[] getCopyOfPointers()
    {
        Pointer[] copy = null;
        synchronized (pointerMonitor)
        {
            copy = new MultiBlockManifest.Pointer[pointers.length];
            System.arraycopy(pointers, 0, copy, 0, pointers.length);
        }
        return copy;
    }

    /**
     * Each folder in the snapshot is asked to open, but Pointer.open does nothing while this
     * manifest is closed, so entries may still be closed on return.
     */
    protected final Pointer[] getOpenCopyOfPointers() throws IOException
    {
        Pointer[] copy = getCopyOfPointers();

        for (Pointer pointer : copy)
        {
            pointer.open();
        }

        return copy;
    }

    /**
     * Subclass hook that builds a folder's manifest of type T; used for folders found on disk, for
     * newly created folders, and during construction.
     */
    protected abstract Pointer newPointer(long blockNumber, String folder);

    /**
     * Sorts in place with reverseOrder over Pointer.compareTo, so starts 0, 2000 and 1000 become
     * 2000, 1000, 0.
     */
    private void setPointersArray(List<Pointer> list)
    {
        synchronized (pointerMonitor)
        {
            Collections.sort(list, Collections.reverseOrder());
            pointers = list.toArray(new MultiBlockManifest.Pointer[list.size()]);
        }
    }

    /**
     * Copies the current entries plus the new one and re-sorts, so a folder whose start is below
     * the latest still lands in order. setPointersArray takes the same monitor again, which Java's
     * reentrant monitors allow.
     */
    private void appendPointer(Pointer newPointer)
    {
        synchronized (pointerMonitor)
        {
            List<Pointer> list = new ArrayList<Pointer>(pointers.length + 1);
            for (int i = 0; i < pointers.length; i++)
            {
                list.add(pointers[i]);
            }

            list.add(newPointer);

            setPointersArray(list);
        }
    }

    /**
     * Keeps every entry whose starting block number differs from the given pointer's; entries are
     * matched by block number, not by object identity.
     */
    private void removePointer(Pointer pointerToRemove)
    {
        synchronized (pointerMonitor)
        {
            List<Pointer> list = new ArrayList<Pointer>(pointers.length - 1);
            for (int i = 0; i < pointers.length; i++)
            {
                Pointer pointer = pointers[i];
                if (pointer.blockNumber != pointerToRemove.blockNumber)
                {
                    list.add(pointer);
                }
            }

            setPointersArray(list);
        }
    }

    /**
     * Lists subfolders matching folderPattern; any that fails isFolderValid is deleted from disk
     * with its contents. listFiles gives null when the directory is missing or unreadable, which
     * yields an empty list here.
     */
    private List<File> getValidFolders()
    {
        List<File> validFolders = new ArrayList<File>();
        File[] folders = manifestPath.listFiles(new FolderFilter());
        if (folders != null && folders.length > 0)
        {
            for (int i = 0; i < folders.length; i++)
            {
                File folder = folders[i];
                if (isFolderValid(folder))
                    validFolders.add(folder);
                else
                {
                    log.warning("Missing file(s) in folder! Removing folder! " + folder + ", " + this);
                    FileUtility.deleteAll(folder);
                }
            }
        }

        return validFolders;
    }

    /**
     * A folder counts as valid when it holds a file named cpbmf; subclasses may override the rule.
     */
    protected boolean isFolderValid(File folder)
    {
        String path = folder.getPath();
        File bmfFile = new File(path + "/" + "cpbmf");
        return bmfFile.exists();
    }

    /**
     * On this call, we assume we already have a lock on this.
     */
    protected final void startAnotherBlockManifest(long startingBlockNumber) throws IOException
    {
        // makeFolder throws if the directory cannot be created, leaving the pointer array
        // untouched.
        String folder = makeFolder(startingBlockNumber);

        log.info("Starting another block manifest. " + folder + "; " + this);

        Pointer newPointer = newPointer(startingBlockNumber, folder);
        // The new folder gets the current handler, then joins the array and becomes the latest
        // entry, because its start is the largest; the open is a no-op while this manifest is
        // closed.
        newPointer.blockManifest.setModifiedHandler(handler);
        appendPointer(newPointer);
        newPointer.open();
    }

    /**
     * On this call, we assume we already have a lock on this.
     */
    protected final void removeBlockManifest(Pointer pointer) throws IOException
    {
        // Pointer.delete closes the folder first, then the entry is dropped from the array by its
        // block number.
        pointer.delete();
        removePointer(pointer);

        // An empty array would leave adds and lookups with no latest pointer, so the disk is
        // rescanned, creating a block-0 folder if no valid one remains, and the manifest is
        // reopened.
        if (getNumberOfPointers() == 0)
        {
            // if all pointers are removed, re-init...
            initPointers();
            open();
        }
    }

    protected final Pointer getEarliestPointer()
    {
        Pointer pointer = null;
        synchronized (pointerMonitor)
        {
            int len = pointers.length;
            // The earliest folder sits at the last index because the array is sorted newest first;
            // the result is null only for an empty array.
            pointer = (len > 0) ? pointers[len - 1] : null;
        }

        return pointer;
    }

    protected final Pointer getOpenLatestPointer() throws IOException
    {
        Pointer result = null;
        synchronized (pointerMonitor)
        {
            int len = pointers.length;
            // Index 0 holds the largest starting block number.
            result = (len > 0) ? pointers[0] : null;
        }

        if (result != null)
        {
            result.open();
        }
        return result;
    }

    /**
     * Scans newest first and stops at the first folder whose start is not above the block number:
     * with starts 2000, 1000 and 0, block 1500 gives the 1000 folder. A block number below every
     * start gives null.
     */
    protected final Pointer getOpenPointer(long blockNumber) throws IOException
    {
        Pointer result = null;
        synchronized (pointerMonitor)
        {
            for (int i = 0; i < pointers.length; i++)
            {
                Pointer pointer = pointers[i];
                if (blockNumber >= pointer.blockNumber)
                {
                    result = pointer;
                    break;
                }
            }
        }

        if (result != null)
        {
            result.open();
        }

        return result;
    }

    /**
     * Moves the start of an empty manifest to a new block number. It throws when any record exists
     * and returns early when the start already matches. Otherwise it deletes all folders, creates
     * one folder at the new number, and rebuilds the array from disk.
     */
    public final synchronized void resetInitialPointer(long initialBlockNumber) throws IOException
    {
        if (_getNumRecords() > 0)
            throw new BlockManifestRuntimeException("BMF-ERROR: resetInitialPointer(): INVALID!! RECORDS EXIST!! " + this);

        if (initialBlockNumber == getInitialBlockNumber())
        {
            log.info("Same initial block number, skip resetting initial pointer. " + this);
            return;
        }

        log.info("Resetting initial pointer! - initialBlockNumber=" + initialBlockNumber);

        // Removes the folders' files but leaves the in-memory array alone; reloadPointers below
        // replaces it.
        deletePointers();

        String folder = makeFolder(initialBlockNumber);

        Pointer newPointer = newPointer(initialBlockNumber, folder);
        newPointer.blockManifest.setModifiedHandler(handler);
        // The new manifest is opened and closed before reloadPointers rescans the directory;
        // Pointer.open acts only while this manifest is open.
        newPointer.open();
        newPointer.close();

        reloadPointers();
    }

    /**
     * Starting block number of the earliest folder, e.g. 0 for a manifest created from scratch.
     */
    public final synchronized long getInitialBlockNumber()
    {
        Pointer pointer = getEarliestPointer();
        if (pointer == null)
            throw new BlockManifestRuntimeException("BMF-ERROR: getInitialBlockNum(): UNEXPECTED! Earliest pointer is NULL! " + this);

        return pointer.blockNumber;
    }

    /**
     * Close, rescan, reopen: folders added or removed on disk take effect, every new entry starts
     * closed, and open() only sets the flag, so folders open on their next use.
     */
    public final synchronized void reloadPointers() throws IOException
    {
        close();
        initPointers();
        open();
    }

    // COMMON METHODS

    public void setModifiedHandler(IBlockManifestHandler handler)
    {
        // Stored first so folders created later also get it; the loop below hands it to the
        // existing folders.
        this.handler = handler;

        Pointer[] pointers = getCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
            Pointer pointer = pointers[i];
            pointer.blockManifest.setModifiedHandler(handler);
        }
    }

    /**
     * Only sets the flag; each folder's manifest is opened when a method first asks for that
     * folder.
     */
    public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException
    {
        this.open = true;
        return this;
    }

    public void close()
    {
        // Clearing the flag first makes any later Pointer.open call a no-op until open() runs
        // again.
        this.open = false;

        Pointer[] copy = getCopyOfPointers();
        for (int i = 0; i < copy.length; i++)
        {
            Pointer pointer = copy[i];
            pointer.close();
        }
    }

    public void checkOpen() throws DataFileClosedException
    {
        // only the latest pointer is checked
        try
        {
            // Opens the latest folder if needed; an IOException from that is rethrown as
            // DataFileClosedException. Earlier folders are not checked.
            Pointer latestPointer = getOpenLatestPointer();
            if (latestPointer != null)
            {
                latestPointer.blockManifest.checkOpen();
            }
        }
        catch (IOException e)
        {
            throw new DataFileClosedException("IOException during checkOpen()! " + e + ", " + this);
        }
    }

    public synchronized void clear() throws IOException
    {
        // reloadPointers then rescans the disk; if no valid folder remains, it starts a fresh one
        // at block 0.
        delete();
        reloadPointers();
    }

    public synchronized boolean delete()
    {
        return deletePointers();
    }

    /**
     * Tries every folder even after a failure: pointer.delete() is evaluated before ok, so
     * short-circuiting never skips one. The result is false if any delete failed, and the array
     * itself is left unchanged.
     */
    protected boolean deletePointers()
    {
        boolean ok = true;

        synchronized (pointerMonitor)
        {
            for (int i = 0; i < pointers.length; i++)
            {
                Pointer pointer = pointers[i];
                ok = pointer.delete() && ok;
            }
        }

        return ok;
    }

    public boolean exists()
    {
        // True only when every folder's manifest exists; with no folders it stays true.
        boolean exists = true;

        Pointer[] pointers = getCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
            Pointer pointer = pointers[i];
            exists = exists && pointer.blockManifest.exists();
        }

        return exists;
    }

    public final File getPath()
    {
        return manifestPath;
    }

    public synchronized void reset() throws IOException
    {
        Pointer[] pointers = getOpenCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
            Pointer pointer = pointers[i];
            pointer.blockManifest.reset();
        }
    }

    /**
     * Only applied to the latest pointer!
     */
    public void resetBlockNumber() throws IOException
    {
        // Only the newest folder's counter is reset; older folders keep theirs.
        Pointer pointer = getOpenLatestPointer();
        if (pointer == null)
            throw new BlockManifestRuntimeException("BMF-ERROR: resetBlockNumber(): UNEXPECTED! Latest pointer is NULL! " + this);

        pointer.blockManifest.resetBlockNumber();
    }

    public long length()
    {
        long length = 0L;

        Pointer[] pointers = getCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
            Pointer pointer = pointers[i];
            length += pointer.blockManifest.length();
        }

        return length;
    }

    public final boolean canWrite()
    {
        // Every folder must be writable; an empty array gives true.
        boolean canWrite = true;

        Pointer[] pointers = getCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
            Pointer pointer = pointers[i];
            canWrite = canWrite && pointer.blockManifest.canWrite();
        }

        return canWrite;
    }

    /**
     * Removes records from the end, newest folder first. Each folder is asked to truncate all the
     * records still owed, and the counter then advances by what that folder held before
     * truncating, until the total is covered. E.g. with 30 records in the newest folder and a
     * request for 50, the newest folder is asked for 50 and the counter reaches 30. The next older
     * folder is then asked for 20.
     */
    public synchronized void truncateRecords(long numberToRemove) throws IOException
    {
        long numRemoved = 0L;

        // Pointers are listed newest first
        Pointer[] copy = getOpenCopyOfPointers();
        for (int i = 0; i < copy.length; i++)
        {
            Pointer pointer = copy[i];

            long numRecords = pointer.blockManifest.getNumRecords();
            long numToRemoveInThisFile = numberToRemove - numRemoved;

            // truncate() that many records and set the number of records to that number.
            pointer.blockManifest.truncateRecords(numToRemoveInThisFile);

            // if after truncate, the pointer has no records left, delete it...
            if (pointer.blockNumber > 0 && pointer.blockManifest.getNumRecords() == 0)
            {
                // A folder left empty is deleted, except the one starting at block 0, which is
                // kept.
                removeBlockManifest(pointer);
            }

            // Uses the count read before truncating, not the count left afterwards.
            numRemoved += numRecords;
            if (numRemoved >= numberToRemove)
            {
                break;
            }
        }
    }

    /**
     * Folders starting after the block number are deleted whole, and any folder reporting that it
     * contains the block is truncated after it. E.g. with starts 2000, 1000 and 0 and block 1500,
     * the 2000 folder is deleted and the 1000 folder is truncated.
     */
    public synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException
    {
        Pointer[] pointers = getOpenCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
            Pointer pointer = pointers[i];
            if (pointer.blockNumber > blockNumber)
            {
                removeBlockManifest(pointer);
            }
            else if (pointer.blockManifest.containsBlock(blockNumber))
            {
                pointer.blockManifest.truncateAfterBlockNumber(blockNumber);
            }
        }
    }

    public boolean isLocked()
    {
        // True only when every folder reports locked; an IOException while opening gives false.
        boolean locked = true;

        Pointer[] pointers;
        try
        {
            // folders open lazily: open them (once the manifest is open) so their locks are taken
            pointers = getOpenCopyOfPointers();
        }
        catch (IOException e)
        {
            return false;
        }
        for (int i = 0; i < pointers.length; i++)
        {
            Pointer pointer = pointers[i];
            locked = locked && pointer.blockManifest.isLocked();
        }

        return locked;
    }

    public synchronized boolean containsBlock(long blockNumber) throws IOException
    {
        // Routed to the folder chosen by getOpenPointer; when none covers the number, a warning is
        // logged and false returned.
        Pointer pointer = getOpenPointer(blockNumber);
        if (pointer != null)
        {
            return pointer.blockManifest.containsBlock(blockNumber);
        }

        logNullPointer("containsBlock(): blockNumber=" + blockNumber);
        return false;
    }

    public synchronized byte[] generateChecksum() throws IOException
    {
        // One digest is fed by every folder in turn.
        MD5 md5 = new MD5();

        populateChecksum(md5);

        return md5.getValue();
    }

    public void populateChecksum(MD5 md5) throws IOException
    {
        Pointer[] pointers = getOpenCopyOfPointers();
        // Walks from the last index down to 0, i.e. oldest folder first, so folders feed the
        // digest in ascending starting block order; walking the other way would give a different
        // checksum.
        for (int i = pointers.length - 1; i >= 0; i--)
        {
            Pointer pointer = pointers[i];
            pointer.blockManifest.populateChecksum(md5);
        }
    }

    public void dumpBMF(long timestamp) throws IOException
    {
        Pointer[] pointers = getOpenCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
            Pointer pointer = pointers[i];
            pointer.blockManifest.dumpBMF(timestamp);
        }
    }

    public void dumpBMF(String ext) throws IOException
    {
        Pointer[] pointers = getOpenCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
            Pointer pointer = pointers[i];
            pointer.blockManifest.dumpBMF(ext);
        }
    }

    public final void dumpHeader(Logger log, OutputStream out) throws IOException
    {
        // Only the newest folder's header is written.
        Pointer pointer = getOpenLatestPointer();
        if (pointer != null)
        {
            pointer.blockManifest.dumpHeader(log, out);
        }
    }

    public final synchronized void addBlockRecord(BlockRecord blockRecord) throws IOException
    {
        addBlockRecord(blockRecord, false);
    }

    public final synchronized void addExistingBlockRecord(BlockRecord blockRecord) throws IOException
    {
        addBlockRecord(blockRecord, true);
    }

    /**
     * Adds go to the newest folder, and a block number below its start throws. When
     * shouldStartAnotherPointer asks for it, a folder starting at the record's own block number
     * becomes the newest. The add is then repeated through the public method, so the checks run
     * again against the new folder.
     */
    private void addBlockRecord(BlockRecord blockRecord, boolean existing) throws IOException
    {
        Pointer pointer = getOpenLatestPointer();
        if (pointer == null)
            throw new BlockManifestRuntimeException("BMF-ERROR: UNEXPECTED! Latest pointer is NULL during addBlockRecord()!" +
            		" blockRecord=" + blockRecord + ", " + this);

        // A number below the newest start would be routed by getOpenPointer to an older folder,
        // not to the one it was written into.
        if (blockRecord.getBlockNumber() < pointer.blockNumber)
        {
            throw new BlockManifestRuntimeException("BMF-ERROR: INVALID BLOCK NUMBER! Block number is smaller than latest block archive!" +
            		" blockRecord=" + blockRecord + ", pointer=" + pointer + ", " + this);
        }

        if (shouldStartAnotherPointer(pointer, blockRecord, existing))
        {
            startAnotherBlockManifest(blockRecord.getBlockNumber());

            // Recursively add block record from previous call in newly created Pointer...
            if (existing)
            {
                // Re-entering the synchronized public method works because Java monitors are
                // reentrant.
                addExistingBlockRecord(blockRecord);
            }
            else
            {
                addBlockRecord(blockRecord);
            }
        }
        else
        {
            // Forward the calls to the BlockManifest in the latest pointer.
            if (existing)
            {
                pointer.blockManifest.addExistingBlockRecord(blockRecord);
            }
            else
            {
                pointer.blockManifest.addBlockRecord(blockRecord);
            }
        }
    }

    /**
     * Two rollover rules. Existing records start a new folder on a block-number jump above
     * MAX_BLOCK_NUMBER_GAP. New records start one once the folder holds MAX_RECORDS_PER_FOLDER
     * records. Subclasses may override.
     */
    protected boolean shouldStartAnotherPointer(Pointer pointer, BlockRecord blockRecord, boolean existing) throws IOException
    {
        boolean reachedLimit = false;

        if (existing)
        {
            // For existing records, force a new pointer if the jump in block number
            // is too large compared to the last block number.
            long blockNumber = blockRecord.getBlockNumber();
            long lastBlockNumber = pointer.blockManifest.getLastBlockNum();
            long gap = blockNumber - lastBlockNumber;
            // Strictly greater: with a last block of 20,000, block 30,000 (gap 10,000) stays,
            // while 30,001 starts a folder at 30,001.
            reachedLimit = gap > MAX_BLOCK_NUMBER_GAP;
            if (reachedLimit)
                log.info("MAX GAP REACHED. Starting another BMF. blockNumber=" + blockNumber +
                        ", lastBlockNumber=" + lastBlockNumber + ", gap=" + gap + ", pointer=" + pointer + ", blockRecord=" + blockRecord + ", " + this);
        }
        else
        {
            // Rollover happens on the add that finds 165,000,000 records already in the folder.
            reachedLimit = pointer.blockManifest.getNumRecords() >= MAX_RECORDS_PER_FOLDER;
            if (reachedLimit)
                log.info("Max number of BMF records reached. Starting another BMF. pointer=" + pointer + ", blockRecord=" + blockRecord + ", " + this);
        }

        return reachedLimit;
    }

    public BlockRecord getBlockRecordIndex(long blockNumber) throws IOException
    {
        // Routed to the folder chosen by getOpenPointer; null with a warning when no folder covers
        // the number.
        Pointer pointer = getOpenPointer(blockNumber);
        if (pointer != null)
            return pointer.blockManifest.getBlockRecordIndex(blockNumber);

        logNullPointer("getBlockRecordIndex(): blockNumber=" + blockNumber);
        return null;
    }

    public synchronized BlockRecord getBlockRecord(long blockNumber) throws IOException
    {
        Pointer pointer = getOpenPointer(blockNumber);
        if (pointer != null)
            return pointer.blockManifest.getBlockRecord(blockNumber);

        logNullPointer("getBlockRecord(): blockNumber=" + blockNumber);
        return null;
    }

    /**
     * Can ONLY be called WHILE holding the lock!
     */
    protected final RecordLocator findRecordNumber(long overallRecordNum) throws IOException
    {
        // Maps an overall record number to a folder and a local index by walking folders oldest
        // first and summing record counts. E.g. with 100 records in the oldest folder and 50 in
        // the next, overall 120 gives the second folder at local index 20. Overall 150 or more
        // finds nothing and throws below.
        long start = 0L;

        synchronized (pointerMonitor)
        {
            for (int i = pointers.length - 1; i >= 0; i--)
            {
                Pointer pointer = pointers[i];

                // Open them all!
                pointer.open();

                // The count is read after the open call above, which takes effect only while this
                // manifest is open.
                long numRecords = pointer.blockManifest.getNumRecords();
                if (overallRecordNum < start + numRecords)
                {
                    long recordNum = overallRecordNum - start;
                    return new RecordLocator(pointer, recordNum);
                }
                start += numRecords;
            }
        }

        throw new BlockManifestRuntimeException("BMF-ERROR: UNEXPECTED! Failed to locate record num! overallRecordNum=" + overallRecordNum);
    }

    public synchronized BlockRecord getBlockRecordForRecordNum(long overallRecordNum) throws IOException
    {
        RecordLocator recordLocator = findRecordNumber(overallRecordNum);

        return recordLocator.pointer.blockManifest.getBlockRecordForRecordNum(recordLocator.recordNumberInPointer);
    }

    public synchronized long getLastBlockNum() throws IOException
    {
        Pointer pointer = getOpenLatestPointer();
        if (pointer == null)
            throw new BlockManifestRuntimeException("BMF-ERROR: getLastBlockNum(): UNEXPECTED! Latest pointer is NULL! " + this);

        return pointer.blockManifest.getLastBlockNum();
    }

    public synchronized long getNextBlockNum() throws IOException
    {
        Pointer pointer = getOpenLatestPointer();
        if (pointer == null)
            throw new BlockManifestRuntimeException("BMF-ERROR: getNextBlockNum(): UNEXPECTED! Latest pointer is NULL! " + this);

        return pointer.blockManifest.getNextBlockNum();
    }

    public synchronized long getNumRecords() throws IOException
    {
        return _getNumRecords();
    }

    /**
     * Can ONLY be called WHILE holding the lock!
     */
    protected long _getNumRecords() throws IOException
    {
        // Sum over all folders, each asked to open first.
        long numRecords = 0L;

        synchronized (pointerMonitor)
        {
            for (int i = 0; i < pointers.length; i++)
            {
                Pointer pointer = pointers[i];

                // Open them all!
                pointer.open();

                numRecords += pointer.blockManifest.getNumRecords();
            }
        }

        return numRecords;
    }

    public final synchronized long getNumSlots() throws IOException
    {
        // Sum of slots over all folders, each asked to open first.
        long numSlots = 0L;
        synchronized (pointerMonitor)
        {
            for (int i = 0; i < pointers.length; i++)
            {
                Pointer pointer = pointers[i];

                // Open them all!
                pointer.open();

                numSlots += pointer.blockManifest.getNumSlots();
            }
        }

        return numSlots;
    }

    public synchronized long getNumberOfNonRemovedRecords() throws IOException
    {
        long total = 0L;

        Pointer[] pointers = getOpenCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
            Pointer pointer = pointers[i];
            total += pointer.blockManifest.getNumberOfNonRemovedRecords();
        }

        return total;
    }

    public synchronized boolean removeBlock(long blockNumber) throws IOException
    {
        Pointer pointer = getOpenPointer(blockNumber);
        if (pointer != null)
        {
            return pointer.blockManifest.removeBlock(blockNumber);
        }

        logNullPointer("removeBlock(): blockNumber=" + blockNumber);
        return false;
    }

    public synchronized boolean removeBlockForRecordNumber(long overallRecordNum) throws IOException
    {
        RecordLocator recordLocator = findRecordNumber(overallRecordNum);

        return recordLocator.pointer.blockManifest.removeBlockForRecordNumber(recordLocator.recordNumberInPointer);
    }

    public synchronized long verify(boolean deep, ProgressControl control) throws IOException
    {
        log.info("MBA: ===== Verifying blocks..." + this);
        Stopwatch st = new Stopwatch();

        // Per-folder verification runs first, then the boundary check between folders; the result
        // adds up records removed by both.
        long numRemoved = 0;
        Pointer[] pointers = getOpenCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
            Pointer pointer = pointers[i];
            numRemoved += pointer.blockManifest.verify(deep, control);
        }

        long numTruncated = verifyPointers(control);
        numRemoved += numTruncated;

        log.info("MBA: ===== DONE verifying blocks - time(ms)=" + st.stop() +
                ", numRemoved=" + numRemoved + ", " + this);
        return numRemoved;
    }

    public synchronized long verifyPointers(Control control) throws IOException
    {
        log.info("MBA: ===== Verifying pointers..." + this);
        Stopwatch st = new Stopwatch();

        // Walks newest to oldest, comparing each folder with the next newer one: its start plus
        // its record count must not exceed the newer folder's start. E.g. an older folder starting
        // at 1000 with 1,200 records and a newer one starting at 2000 give a diff of 200, so 200
        // records are cut from the older folder.
        long numTruncated = 0;

        // NOTE! Pointers are listed newest to oldest. Start from latest!
        Pointer previous = null;
        Pointer[] pointers = getOpenCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
            // Called once per folder whenever a control is supplied; a null control skips it.
            if (control != null)
                control.check();

            Pointer pointer = pointers[i];

            if (previous != null)
            {
                // Check blocknumber of pointer against blocknumber of previous.
                // pointer.blocknumber + pointer.numRecords must not exceed previous.blocknumber!
                long numRecords = pointer.blockManifest.getNumRecords();
                long diff = pointer.blockNumber + numRecords - previous.blockNumber;

                if (diff > 0)
                {
                    DebugException d = new DebugException("verifyPointers(): Invalid number of records in pointer! " +
                            " Truncating" +
                            " diff=" + diff +
                            ", pointer=" + pointer + ", previous=" + previous + ", " + this);
                    log.log(Level.WARNING, d.getMessage(), d);

                    // do truncaterecords on pointer
                    pointer.blockManifest.truncateRecords(diff);
                    numTruncated += diff;
                }
            }

            previous = pointer;
        }

        log.info("MBA: ===== DONE verifying pointers - time(ms)=" + st.stop() +
                ", numTruncated=" + numTruncated + ", " + this);

        // The pointer list goes to the log at config level only when something was cut.
        if (numTruncated > 0)
        {
            logPointers();
        }

        return numTruncated;
    }

    public synchronized void markAsKeep(long blockNumber, byte keepState) throws IOException
    {
        Pointer pointer = getOpenPointer(blockNumber);
        if (pointer != null)
        {
            pointer.blockManifest.markAsKeep(blockNumber, keepState);
        }
        else
            logNullPointer("markAsInUse(): blockNumber=" + blockNumber);
    }

    public synchronized long removeReductionBlocks(byte keepState, ProgressControl control) throws IOException
    {
        log.info("MBA: ===== Removing reduction blocks..." +
                "keepState=" + keepState +
                ", " + this);
        Stopwatch st = new Stopwatch();

        long numRemoved = 0;
        Pointer[] pointers = getOpenCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
            Pointer pointer = pointers[i];

            numRemoved += pointer.blockManifest.removeReductionBlocks(keepState, control);
        }

        log.info("MBA: ===== DONE removing reduction blocks - time(ms)=" + st.stop() +
                ", numRemoved=" + numRemoved +
                ", keepState=" + keepState +
                ", " + this);

        return numRemoved;
    }

    public void writeBlockRecordForRecordNumber(BlockRecord blockRecord, long recordNum) throws IOException
    {
        // Writes into the folder and local slot that findRecordNumber resolves; overall numbers
        // beyond the total throw there.
        RecordLocator recordLocator = findRecordNumber(recordNum);

        recordLocator.pointer.blockManifest.writeBlockRecordForRecordNumber(blockRecord, recordLocator.recordNumberInPointer);
    }

    /**
     * Builds the path under manifestPath from the prefix and the padded block number, then creates
     * it. It throws unless a directory is there afterwards; a directory that already exists passes
     * the check.
     */
    private String makeFolder(long blockNumber)
    {
        String path = getManifestPath(getFolderName(prefix, blockNumber));
        File dir = new File(path);
        FileUtility.mkdir(dir);
        if (!dir.exists() || !dir.isDirectory())
        {
            throw new BlockManifestRuntimeException("BMF-ERROR: Failed to make block archive directory! " + dir +
                    ", exists=" + dir.exists() + ", isDir=" + dir.isDirectory() + ", " + this);
        }

        return path;
    }

    protected final String getManifestPath(String path)
    {
        return manifestPath + "/" + path;
    }

    /**
     * Prefix plus the block number padded with "0" to 19 characters, which is what folderPattern
     * expects.
     */
    private static final String getFolderName(String prefix, long blockNumber)
    {
        return prefix + Formatter.padString("" + blockNumber, 19, PAD);
    }

    /**
     * Uses the permanent prefix whatever the tempMode of any instance.
     */
    public static final String getFolderName(long blockNumber)
    {
        return getFolderName("cpbf", blockNumber);
    }

    protected final void logNullPointer(String msg)
    {
        log.warning("Pointer is NULL! " + msg + "; " + this);
    }

    public final int getNumberOfPointers()
    {
        synchronized (pointerMonitor)
        {
            return pointers.length;
        }
    }

    public final void logPointers()
    {
        synchronized (pointerMonitor)
        {
            log.config("== POINTERS == : " + this);
            for (int i = 0; i < pointers.length; i++)
            {
                Pointer pointer = pointers[i];
                log.config("" + pointer);
            }
        }
    }

    /**
     * Temp mode only: each folder whose name starts with "~" is closed. If it has records, it is
     * renamed without the "~", replacing any permanent folder of that name; if it is empty, it is
     * deleted. Returns false if any rename failed; outside temp mode it logs and returns true.
     */
    public final synchronized boolean makeFoldersPermanent() throws IOException
    {
        boolean ok = true;

        if (tempMode)
        {
            log.info("Making temp folders permanent. " + this);

            synchronized (pointerMonitor)
            {
                logPointers();

                for (int i = 0; i < pointers.length; i++)
                {
                    Pointer pointer = pointers[i];

                    File tmp = new File(pointer.folder);

                    String folderName = tmp.getName();
                    if (folderName.startsWith(TEMP_PREFIX))
                    {
                        // Record count taken before the folder is closed.
                        long numRecords = pointer.blockManifest.getNumRecords();

                        pointer.close();

                        if (numRecords > 0)
                        {
                            // Same parent directory, name with the leading "~" removed.
                            File real = new File(tmp.getParent() + "/" + folderName.substring(TEMP_PREFIX.length()));
                            if (real.exists())
                            {
                                log.info("Real file exists while making temp folder permanent, deleting real=" +
                                        real + ", " + this);
                                FileUtility.deleteAll(real);
                            }

                            // File.renameTo reports failure through its return value, not an
                            // exception.
                            boolean renamed =  tmp.renameTo(real);
                            if (!renamed)
                                log.warning("FAILED TO RENAME TEMP POINTER FOLDER! " + pointer + ", " + this);
                            ok = ok && renamed;
                        }
                        else
                        {
                            log.info("NO RECORDS IN TEMP POINTER, DELETE! " + pointer + ", " + this);
                            pointer.delete();
                        }
                    }
                    else
                        log.warning("Pointer doesn't start with ~! " + pointer + ", " + this);
                }
            }

            log.info("DONE making temp folders permanent. ok=" + ok + ", " + this);
        }
        else
            log.warning("makeFoldersPermanent(): NOT IN TEMP MODE! " + this);

        return ok;
    }

    /**
     * One folder: its path, its starting block number, its manifest, and whether this pointer has
     * opened that manifest. Ordered by starting block number.
     */
    protected final class Pointer implements Comparable<Pointer>
    {
        final String folder;
        final long blockNumber;
        final T blockManifest;

        boolean pointerOpen;

        public Pointer(String folder, long blockNumber, T blockManifest)
        {
            this.folder = folder;
            this.blockNumber = blockNumber;
            this.blockManifest = blockManifest;
        }

        protected void open() throws IOException
        {
            // Opens at most once, and only while the enclosing manifest is open; otherwise the
            // call does nothing.
            if (open && !pointerOpen)
            {
                DataFile.open(blockManifest);

                pointerOpen = true;
            }
        }

        protected void close()
        {
            // Closes only what this pointer opened; a second close just logs at FINER.
            if (pointerOpen)
            {
                pointerOpen = false;
                DataFile.close(blockManifest);
            }
            else if (log.isLoggable(Level.FINER))
            {
                log.finer("Pointer already closed. " + this);
            }
        }

        /**
         * Closes, deletes the manifest, then removes the folder if it is now empty. When the
         * folder is removed, the result needs both deletes to succeed; when it is already gone or
         * not empty, the result is the manifest's alone.
         */
        public boolean delete()
        {
            // close first
            close();

            boolean deleted = blockManifest.delete();

            File f = new File(folder);
            if (f.exists() && FileUtility.isEmptyDirectory(f))
                deleted = f.delete() && deleted;

            return deleted;
        }

        public final int compareTo(Pointer another)
        {
            final long thisVal = this.blockNumber;
            final long anotherVal = another.blockNumber;
            // Compares without subtracting, since the difference of two far-apart longs could
            // overflow.
            return (thisVal<anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
        }

        public String toString()
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode()).append("[ ");
            buffer.append("blockNumber = ").append(blockNumber);
            buffer.append(", pointerOpen = ").append(pointerOpen);
            buffer.append(", blockManifest = ").append(blockManifest);
            buffer.append("]");
            return buffer.toString();
        }
    }

    private final class FolderFilter implements FileFilter
    {
        public final boolean accept(File pathname)
        {
            String name = pathname.getName();
            // Directories only, and the whole name must match because String.matches needs a full
            // match.
            return pathname.isDirectory() && name.matches(folderPattern);
        }
    }

    /**
     * Empty class whose single instance serves only as the lock for the pointers array.
     */
    @SuppressWarnings("unused")
	private static final class PointerMonitor
    {
    }

    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode()).append("[ ");
        buffer.append("manifestPath = ").append(manifestPath);
        buffer.append(", open = ").append(open);
        // Needed because initPointers logs with this in the message before the array is first set
        // during construction.
        if (pointers != null)
        {
            buffer.append(", #pointers = ").append(pointers.length);
        }
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Result of findRecordNumber: the folder and the record index inside it.
     */
    protected final class RecordLocator
    {
        final Pointer pointer;
        final long recordNumberInPointer;

        public RecordLocator(Pointer pointer, long recordNumberInPointer)
        {
            this.pointer = pointer;
            this.recordNumberInPointer = recordNumberInPointer;
        }
    }
}
