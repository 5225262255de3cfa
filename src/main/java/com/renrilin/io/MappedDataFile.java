package com.renrilin.io;

import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A mapped data file implementation. Memory maps ByteBuffers to back it's store, when necessary. For example, in the
 * case of data sets that are less than the minimum mapping size, plain file channel IO is used for backing
 * storage, but in the case of larger datasets, multiple mapped byte buffers are used.
 */
public class MappedDataFile extends ADataFile implements IDataFile {

    static private final Logger log = Logger.getLogger(MappedDataFile.class.getName());

    private static final String TMP = ".tmp";
    private static final String BAK = ".bak";

    /**
     * Sizes in bytes: 1, 2, 4 and 8.
     */
    private static final int BYTE_SIZE = (java.lang.Byte.SIZE / 8);
    private static final int SHORT_SIZE = (Short.SIZE / 8);
    private static final int INT_SIZE = (Integer.SIZE / 8);
    private static final int LONG_SIZE = (Long.SIZE / 8);

    /**
     * Sentinel meaning mapping is off. The setter rejects negatives, so once mapping is enabled it
     * cannot be switched back off through setMinimumMapSize.
     */
    private static final int NO_MEM_MAP = -1;
    private static final long MINIMUM_MAP_SIZE = NO_MEM_MAP;
    /**
     * 1 GiB (1073741824 bytes) per segment. This fits in an int, as MappedByteBuffer positions
     * require.
     */
    private static final int MAXIMUM_MAP_SIZE = 1024 * 1024 * 1024;
    private static final int DEFAULT_MAP_SIZE = 1024 * 1024;

    private final File path;

    private FileChannel fileChannel;
    private FileLock fileLock;
    private VirtualMap map;

    // default to no memory mapping
    private long minimumMapSize = MINIMUM_MAP_SIZE;

    // maximum mem map is 1 GB
    private int maximumMapSize = MAXIMUM_MAP_SIZE;

    // default mem map is 1 MB
    private int defaultMapSize = DEFAULT_MAP_SIZE;
    private boolean alwaysForce;
    private long dataSize;
    private boolean closed;

    /**
     * Constructor which sets the file path.
     * 
     * @param path the pathname string
     */
    public MappedDataFile(String path) {
        this.path = new File(path);
    }

    /**
     * Throw an exception if the file is closed.
     * 
     * @throws DataFileClosedException
     */
    public final void checkOpen() throws DataFileClosedException {
        if (!isOpen()) {
            throw new DataFileClosedException("Date file is closed! " + this);
        }
    }

    /**
     * Get the file path.
     * 
     * @return the file path
     */
    public File getPath() {
        return path;
    }

    /**
     * Returns true if the file exists.
     * 
     * @return true if the file exists
     */
    public boolean exists() {
        return getPath().exists();
    }

    /**
     * Returns the length of the file in bytes.
     * 
     * @return the length of the file in bytes
     */
    public long length() {
        return getPath().length();
    }

    /**
     * Returns true if the file can be written to.
     * 
     * @return true if the file can be written to
     */
    public boolean canWrite() {
        return getPath().canWrite();
    }

    /**
     * Returns true if this data file makes use of memory mapping.
     * 
     * @return true if memory mapping is enabled
     */
    public boolean isMappingEnabled() {
        return minimumMapSize != NO_MEM_MAP;
    }

    /**
     * Get the temporary file name.
     * 
     * @return the temporary file name, which is the file name appended with the string '.tmp'.
     */
    public String getTmpPath() {
        return path + TMP;
    }

    /**
     * Get the backup file name.
     * 
     * @return the backup file name, which is the file name appended with the string '.bak'.
     */
    public String getBakPath() {
        return path + BAK;
    }

    /**
     * Set the default size of the memory mapped file. The mapped file is expanded by this amount when a write is
     * attempted and there isn't enough mapped buffer remaining to write the amount requested.
     * 
     * @param defaultMapSize Default grow size for the backing store
     */
    public void setDefaultMapSize(int defaultMapSize) {
        // Zero is accepted; buildMaps still grows by at least this value.
        if (defaultMapSize < 0) {
            throw new RuntimeException("Invalid default map size - defaultMapSize=" + defaultMapSize);
        }
        this.defaultMapSize = defaultMapSize;
    }

    /**
     * Set the minimum file size to allow memory mapped IO.
     * 
     * <p>
     * The default is to disable memory mapped IO.
     * </p>
     * 
     * <p>
     * <b>Note:</b> When memory mapping is enabled, the producer of the contents of the data file must ensure that any
     * memory mapped file can be truncated prior to handing it off to any abstraction. This requirement is made because
     * some JVM's will not allow a memory mapped file to be truncated after it goes 'out of scope'.
     * </p>
     * 
     * 
     * @param minimumMapSize The minimum file size to allow memory mapped IO
     */
    public void setMinimumMapSize(long minimumMapSize) {
        if (minimumMapSize < 0) {
            throw new RuntimeException("Invalid minimum map size - minimumMapSize=" + minimumMapSize);
        }
        this.minimumMapSize = minimumMapSize;
    }

    /**
     * Set the maximum size of the memory mapped file. Once the mapped file grows larger than this, it is split across
     * multiple smaller memory mapped buffers.
     * 
     * @param maximumMapSize The maximum map size
     */
    public void setMaximumMapSize(int maximumMapSize) {
        if (maximumMapSize < 0 || maximumMapSize > Integer.MAX_VALUE) {
            throw new RuntimeException("Invalid maximum map size - maximumMapSize=" + maximumMapSize);
        }
        this.maximumMapSize = maximumMapSize;
    }

    /**
     * Set this to true to always force all writes to disk immediately.
     * 
     * <p>
     * <b>Warning:</b> Setting this to true can wreak havoc on performance!
     * </p>
     * 
     * @param alwaysForce Set to true to always force all writes to disk immediately.
     */
    public void setAlwaysForce(boolean alwaysForce) {
        this.alwaysForce = alwaysForce;
    }

    /**
     * Open the memory mapped file. Tries to obtain a lock on the file; failing to get one is only logged.
     * 
     * @return this
     * @throws IOException If we fail to open the file
     */
    public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
        // Recovery runs before the channel is opened. A .bak replaces the main file, and if the
        // rename fails the open fails and the .bak is kept. Then, if a .tmp exists, the
        // incomplete .tmp is deleted and the main file is kept.
        if (!isOpen()) {

            File file = path;

            // PUNT: If we have a backup file then restore it over
            // the original file before opening it. It means that the last update
            // was not properly committed.
            File bakFile = new File(getPath() + BAK);
            if (bakFile.exists()) {
                file.delete();
                if (!bakFile.renameTo(file)) {
                    log.warning("Failed to rename bak file to file=" + file);
                    throw new IOException("Failed to rename bak file to file=" + file);
                }
            }

            // PUNT: If we have a temporary file before while opening then it
            // means that the last update was not properly committed.
            File tmpFile = new File(getPath() + TMP);
            if (tmpFile.exists()) {
                tmpFile.delete();
            }

            // Mode "rw" creates the file if it is missing. dataSize starts as the on-disk length.
            fileChannel = new RandomAccessFile(path, "rw").getChannel();
            dataSize = fileChannel.size();

            try {
                // lock inside try/catch for JVMs which may throw higher-level exceptions
                // rather than return null when they can't get a lock
                fileLock = fileChannel.tryLock();
            } catch (Throwable e) {
                log.finer("DataFile.tryLock() exception=" + e);
            }

            // a missing lock is not fatal, just log a finer message.
            if (fileLock == null) {
                log.finer("Failed to get a lock on the file! - path=" + path);
            }

            // The Direct/Mapped choice is made from dataSize as it is now.
            mapFile();

            if (log.isLoggable(Level.FINER)) {
                log.finer("OPENED::: " + this);
            }

            // Cleared so that a closed instance can be opened again.
            closed = false;
        }

        return this;
    }

    public final boolean isLocked() {
        return fileLock != null && fileLock.isValid();
    }

    /**
     * Close the memory mapped file. This will truncate the file if it is currently memory mapped. The lock is then
     * released, pending writes are forced down and the file IO is closed.
     */
    public synchronized void close() {
        // Order matters. Mapped segments extend the file past dataSize, so the file is truncated
        // back first. truncate() unmaps before truncating, because a file with live mappings may
        // refuse truncation. The lock is released before the channel closes.
        if (isOpen()) {
            try {
                // Marked closed up front so isOpen() reports false even if a later step throws.
                // The finally block sets it again.
                closed = true;

                if (isMemoryMapped()) {
                    try {
                        truncate(dataSize, false);
                    } catch (IOException e) {
                        log.log(Level.WARNING, "Exception truncating during close - " + this, e);
                    }
                }

                try {
                    unmapFile();
                } catch (Throwable e) {
                    // The un-mapping can sometimes cause exceptions...not certain why but arguably
                    // don't appear to be terribly dangerous so just log and swallow them.
                    log.log(Level.WARNING, "Exception unmapping during close - " + this + ", e=" + e, e);
                }

                try {
                    if (fileLock != null && fileLock.isValid()) {
                        fileLock.release();
                        fileLock = null;
                    }
                } catch (Throwable e) {
                    log.log(Level.WARNING, "Exception releasing file lock during close - " + this + ", e=" + e, e);
                }

                if (fileChannel != null) {
                    try {
                        fileChannel.force(false);
                    } catch (Throwable e) {
                        log.log(Level.WARNING, "Exception forcing write during close - " + this + ", e=" + e, e);
                    }
                    // A failure here is caught by the outer catch. The finally block still drops
                    // the channel.
                    fileChannel.close();
                }
            } catch (Throwable e) {
                log.log(Level.WARNING, "Exception closing dataFile=" + this + ", e=" + e, e);
            } finally {
                closed = true;
                fileChannel = null;
                if (log.isLoggable(Level.FINER)) {
                    log.finer("CLOSED::: " + this);
                }
            }
        }
    }

    @Override
    public boolean isOpen() {
        return !closed && fileChannel != null && fileChannel.isOpen();
    }

    /**
     * Force all writes to disk, but do not force metadata updates (e.g. file size).
     * 
     * @throws IOException If unable to write to disk.
     */
    public synchronized void force() throws IOException {
        // Forces data only, not metadata; the Direct branch passes false for the same reason. Does
        // nothing when no map exists.
        if (map != null) {
            if (isMemoryMapped()) {
                ((Mapped)map).forceMaps();
            } else {
                fileChannel.force(false);
            }
        }
    }

    /**
     * releaseMaps() forces each segment before dropping it. A Direct map holds no buffers, so it
     * is simply dropped.
     */
    private void unmapFile() throws IOException {
        if (map != null) {
            if (isMemoryMapped()) {
                ((Mapped)map).releaseMaps();
                map = null;
            } else {
                map = null;
            }
        }
    }

    private boolean isMemoryMapped() {
        return map != null && map instanceof Mapped;
    }

    private void remapFile() throws IOException {
        unmapFile();
        mapFile();
    }

    private void mapFile() throws IOException {

        // The NO_MEM_MAP test is needed because dataSize < -1 is never true. With minimumMapSize
        // 4096, a 4095-byte file uses Direct and a 4096-byte file uses Mapped.
        if (dataSize < minimumMapSize || minimumMapSize == NO_MEM_MAP) {
            map = new Direct();
        } else {
            map = new Mapped(defaultMapSize, maximumMapSize);
        }
    }

    /**
     * The map can be null after truncate(size, false) or an unmap. It is rebuilt lazily, but only
     * while the file is open.
     */
    private void checkMap() throws IOException {
        if (map == null) {
            if (!isOpen()) {
                throw new IOException("Date file is closed! " + this);
            }
            mapFile();
        }
    }

    /**
     * Truncate the file to the given size.
     * 
     * @param size The desired size of the file
     * @throws IOException If unable to truncate the file
     */
    public synchronized void truncate(long size) throws IOException {
        truncate(size, true);
    }

    /**
     * Clear all of the data.
     * 
     * @throws IOException
     */
    public synchronized void clear() throws IOException {
        truncate(0, true);
    }

    /**
     * Delete the data file.
     * 
     * @return true, if successful
     */
    public boolean delete() {
        close();
        return path.delete();
    }

    /**
     * Unmaps first, since an OS may refuse to truncate a file that still has mappings. If it was
     * mapped, one retry follows a GC and a 500 ms pause, in the hope that the released buffers get
     * collected. A second failure propagates.
     */
    protected void truncate(long size, boolean remap) throws IOException {
        boolean memMapped = isMemoryMapped();
        unmapFile();
        try {
            fileChannel.truncate(size);
        } catch (IOException e) {
            if (!memMapped) {
                throw e;
            }

            // EXPERIMENTAL: try to recover by GC'ing and sleeping a bit
            try {
                log.finer("Problem truncating, gc and sleep..." + this);
                System.gc();
                Thread.sleep(500);
            } catch (InterruptedException e2) {
                Thread.interrupted();
            }

            if (fileChannel.isOpen()) {
                fileChannel.truncate(size);
            } else {
                log.warning("File channel is ALREADY closed while attempting to truncate! " + this);
            }
        }
        // Taken from the channel, not from size. FileChannel.truncate never grows a file, so a
        // size above the current length leaves dataSize at that length.
        dataSize = fileChannel.size();

        // close() passes false, because remapping would grow the file again right after it was cut
        // back.
        if (remap) {
            // Retry the memory mapping if the file is big enough.
            mapFile();
        }
    }

    /**
     * Get the data size of the file. Adjusted due to possible not yet committed adjustments.
     * 
     * @return the data size
     */
    public final long getDataSize() {
        return dataSize;
    }

    /**
     * Write the contents of a byte buffer to disk.
     * 
     * @param src The buffer containing the data to write.
     * @param fromPos Position where the write starts.
     * @throws IOException if writing fails
     */
    public synchronized void write(ByteBuffer src, long fromPos) throws IOException {
        checkMap();

        // Captured before put(), which consumes src's remaining bytes.
        int bytesWritten = src.remaining();

        if (map != null) {
            map.put(src, fromPos);

            if (alwaysForce) {
                force();
            }

            // Update the size accordingly.
            long endOfWrite = fromPos + bytesWritten;
            if (endOfWrite > dataSize) {
                dataSize = endOfWrite;
            }

            // we should only be remapping a non-mapped file
            if (map instanceof Direct && dataSize > minimumMapSize && minimumMapSize != NO_MEM_MAP) {
                remapFile();
            }
        } else {
            String msg = "Internal map is null! Not writing! - this=" + this;
            log.warning(msg);
            throw new IOException(msg);
        }
    }

    /**
     * Write the contents of a byte buffer to disk at the end of the file.
     * 
     * @param src The buffer containing the data to write.
     * @throws IOException if writing fails
     */
    public synchronized void write(ByteBuffer src) throws IOException {
        // Appends at the logical end, not at the on-disk length.
        write(src, dataSize);
    }

    /**
     * Read bytes from the memory mapped file.
     * 
     * @param len Number of bytes to read
     * @param fromPos Starting position in the file to read from
     * @return A byte[] containing the data read
     * @throws IOException If unable to read from the file
     */
    public synchronized byte[] getBytes(int len, long fromPos) throws IOException {
        byte[] buf = new byte[len];
        get(buf, fromPos);
        return buf;
    }

    /**
     * Read bytes from the memory mapped file.
     * 
     * @param dest Buffer to store the bytes read from the memory mapped file
     * @param fromPos Starting position in the file to read from
     * @throws IOException If unable to read from the file
     */
    public synchronized void get(byte[] dest, long fromPos) throws IOException {
        checkMap();
        map.get(dest, fromPos);
    }

    /**
     * Read bytes from the memory mapped file.
     * 
     * @param dest Buffer to store the bytes read from the memory mapped file.
     * @param fromPos Starting position in the file to read from
     * @throws IOException If unable to read from the file
     */
    public synchronized void get(ByteBuffer dest, long fromPos) throws IOException {
        checkMap();
        map.get(dest, fromPos);
    }

    /**
     * Read a single byte from the memory mapped file at the given offset.
     * 
     * @param fromPos The offset into the file
     * @return the byte read from the offset location
     * @throws IOException If unable to read from the file
     */
    public synchronized byte get(long fromPos) throws IOException {
        checkMap();
        return map.get(fromPos);
    }

    /**
     * Read a short from the memory mapped file.
     * 
     * @param fromPos The offset into the memory mapped file
     * @return a short
     * @throws IOException If unable to read from the file
     */
    public synchronized short getShort(long fromPos) throws IOException {
        checkMap();
        return map.getShort(fromPos);
    }

    /**
     * Read a 32 bit int from the memory mapped file.
     * 
     * @param fromPos The offset into the memory mapped file
     * @return an int
     * @throws IOException If unable to read from the file
     */
    public synchronized int getInt(long fromPos) throws IOException {
        checkMap();
        return map.getInt(fromPos);
    }

    /**
     * Read a 64 bit long from the memory mapped file.
     * 
     * @param fromPos The offset into the memory mapped file
     * @return a long
     * @throws IOException If unable to read from the file
     */
    public synchronized long getLong(long fromPos) throws IOException {
        checkMap();
        return map.getLong(fromPos);
    }

    /**
     * Get the contents of the data file.
     * 
     * @return the contents of the data file
     * @throws IOException If unable to read from the file
     */
    public synchronized byte[] getContents() throws IOException {
        // 25 MB is the absolute max that can be requested
        if (dataSize <= 25 * 1024 * 1024) {

            // The 25 MiB cap (26214400 bytes) keeps the int cast valid. A heap buffer is required
            // because Mapped.get(ByteBuffer) reads through array().
            ByteBuffer buf = ByteBuffer.allocate((int)dataSize);
            get(buf, 0);

            return buf.array();
        }

        throw new IOException("Request for contents of DataFile that is too large! - " + this);
    }

    /**
     * Write the contents of the data file to a file channel of somekind.
     * 
     * @param writer the {@link java.nio.channels.WritableByteChannel} to write the contents of the data file to.
     * @throws IOException if writing fails
     */
    public synchronized void transferTo(WritableByteChannel writer) throws IOException {
        checkMap();
        map.transferTo(writer);
    }

    /**
     * All positions are absolute file offsets. Direct uses positional channel IO; Mapped uses
     * segmented buffers.
     */
    private interface VirtualMap {
        VirtualMap put(ByteBuffer src, long atPos) throws IOException;

        VirtualMap get(byte[] dest, long fromPos) throws IOException;

        VirtualMap get(ByteBuffer dest, long fromPos) throws IOException;

        byte get(long fromPos) throws IOException;

        short getShort(long fromPos) throws IOException;

        int getInt(long fromPos) throws IOException;

        long getLong(long fromPos) throws IOException;

        void transferTo(WritableByteChannel writer) throws IOException;
    }

    /**
     * Segment i covers file bytes from i*maximumMapSize up to (i+1)*maximumMapSize. The last
     * segment is shorter.
     */
    private class Mapped implements VirtualMap {

        // timer of time while getting map
        private long timeInGetMap;
        private final Stopwatch st = new Stopwatch();

        private final int defaultMapSize;
        private final int maximumMapSize;

        // number of mapped buffers
        private int numMaps;

        // array of mapped byte buffers
        private MappedByteBuffer[] maps;

        // temporary map used when requested capacity is not available in the maps
        // this is cleared when the next one is built or the maps are released
        private MappedByteBuffer tempMap;

        public Mapped(int defaultMapSize, int maximumMapSize) throws IOException {
            this.defaultMapSize = defaultMapSize;
            this.maximumMapSize = maximumMapSize;
            buildMaps(this.defaultMapSize);
        }

        /**
         * Example with a 1 GiB maximum and a 1 MiB default: dataSize 1.5 GiB gives spaceNeeded of
         * 1.5 GiB + 1 MiB, which makes 2 segments, the second 0.5 GiB + 1 MiB long. When
         * spaceNeeded is an exact multiple of the maximum, the last segment has size 0.
         */
        private void buildMaps(int growSize) throws IOException {
            // Existing segments are forced and dropped before the new set is mapped.
            releaseMaps();

            // compute the new segmented map size
            growSize = growSize > defaultMapSize ? growSize : defaultMapSize;
            // A READ_WRITE mapping past the end of the file extends the file, so the on-disk
            // length becomes spaceNeeded.
            final long spaceNeeded = dataSize + growSize;
            numMaps = (int)(spaceNeeded / maximumMapSize) + 1;

            maps = new MappedByteBuffer[numMaps];

            for (int i = 0; i < numMaps; i++) {
                long position = (long)i * maximumMapSize;
                long size = i == numMaps - 1 ? spaceNeeded - position : maximumMapSize;
                maps[i] = buildMap(position, size);
            }
        }

        private MappedByteBuffer buildMap(long position, long size) throws IOException {
            return fileChannel.map(FileChannel.MapMode.READ_WRITE, position, size);
        }

        /**
         * Held in a field so that only the most recent spanning buffer stays referenced.
         * releaseMaps() drops it.
         */
        private MappedByteBuffer buildTempMap(long position, long size) throws IOException {
            tempMap = null;
            tempMap = buildMap(position, size);
            return tempMap;
        }

        /**
         * Each segment is forced before its reference is dropped. Force failures are ignored.
         */
        void releaseMaps() throws IOException {
            tempMap = null;
            if (maps != null) {
                for (int i = 0; i < maps.length; i++) {
                    MappedByteBuffer m = maps[i];
                    try {
                        // force writing of pending changes before losing the reference
                        m.force();
                    } catch (Exception e) {
                        // if this throws an exception, there is nothing we can do about it
                    }
                    // remove the reference
                    maps[i] = null;
                }
                maps = null;
            }
        }

        void forceMaps() throws IOException {
            // forces writing of dirty map buffers, i.e. if any of the data has been
            // changed.
            if (maps != null) {
                for (MappedByteBuffer map : maps) {
                    try {
                        // force writing of pending changes
                        map.force();
                    } catch (Exception e) {
                        // if this throws an exception, there is nothing we can do about it
                    }
                }
            }
        }

        /**
         * @param position the global position inside of the file.
         * @return the number of to-be-accessed map, based on the global position.
         */
        private int getMapNumber(long position) {
            return (int)(position / maximumMapSize);
        }

        /**
         * 
         * @param position the global position inside of the file
         * @param size the size
         * @return the mapped byte buffer to the destination position
         * @throws IOException
         */
        private MappedByteBuffer getMapAndSetPosition(long position, int size) throws IOException {
            st.reset();

            // figure out the map number
            int mapNum = (numMaps == 1 ? 0 : getMapNumber(position));

            // Get the map itself based on the position.
            MappedByteBuffer map = maps[mapNum];

            if (map == null) {
                throw new IOException("DATAFILE ERROR: position=" + position + ",size=" + size + ", mapNum=" + mapNum
                        + ": " + MappedDataFile.this);
            }

            // The offset within the segment. With a 1 GiB maximum, position 1 GiB + 10 gives
            // segment 1, offset 10.
            map.position((int)(numMaps == 1 ? position : position - (long)mapNum * maximumMapSize));
            // Is there not enough room in the current buffer?
            if (size > map.remaining()) {
                // The bytes that fall past the end of this segment.
                int spaceNeeded = size - map.remaining();

                // does the remaining maps have enough cumulative capacity?
                if (mapNum < numMaps - 1 && getCapacity(mapNum + 1) >= spaceNeeded) {
                    // map a temporary buffer that spans the boundary between the maps
                    map = buildTempMap(position, size);
                } else {
                    // else grow the set of maps
                    buildMaps((int)Math.max(spaceNeeded, position + size - dataSize));
                    map = getMapAndSetPosition(position, size); // recursive return!
                }
            }

            // Only the non-throwing paths add to the accumulated time.
            timeInGetMap += st.stop();
            return map;
        }

        /**
         * Get the capacity of all maps from index mapNum to the last one available.
         * 
         * @param mapNum index of the first map to be used.
         * @return the total capacity in bytes of the maps from the given <code>mapNum</code> index
         *         <code>(inclusive)</code> to the last one.
         * 
         *         TODO: consider a design in which this function returns the least number of additional maps to be
         *         allocated.
         * 
         */
        private long getCapacity(int mapNum) {
            long remainingCapacity = 0;
            for (int i = mapNum; i < numMaps; i++) {
                remainingCapacity += maps[i].capacity();
            }
            return remainingCapacity;
        }

        public VirtualMap put(ByteBuffer src, long position) throws IOException {
            // put() consumes src and moves the segment's position.
            getMapAndSetPosition(position, src.remaining()).put(src);
            return this;
        }

        public VirtualMap get(byte[] dest, long fromPos) throws IOException {
            getMapAndSetPosition(fromPos, dest.length).get(dest);
            return this;
        }

        public VirtualMap get(ByteBuffer dest, long fromPos) throws IOException {
            // Fills the whole backing array from index 0, ignoring dest's current position and
            // limit. Afterwards dest's position is set to the array length. Direct (non-heap)
            // buffers are not supported here.
            byte[] destArray = dest.array();
            VirtualMap vm = get(destArray, fromPos);
            dest.position(destArray.length);
            return vm;
        }

        public byte get(long fromPos) throws IOException {
            return getMapAndSetPosition(fromPos, BYTE_SIZE).get();
        }

        public short getShort(long fromPos) throws IOException {
            return getMapAndSetPosition(fromPos, SHORT_SIZE).getShort();
        }

        public int getInt(long fromPos) throws IOException {
            return getMapAndSetPosition(fromPos, INT_SIZE).getInt();
        }

        public long getLong(long fromPos) throws IOException {
            return getMapAndSetPosition(fromPos, LONG_SIZE).getLong();
        }

        public void transferTo(WritableByteChannel writer) throws IOException {
            // Only the first dataSize bytes are written; grow space past dataSize is skipped.
            long remaining = dataSize;
            for (MappedByteBuffer map : maps) {
                // Start from the beginning of the map.
                map.rewind();
                map.limit((int)Math.min(map.capacity(), Math.max(remaining, 0)));
                remaining -= map.capacity();

                // Keep writing until the map is drained.
                do {
                    writer.write(map);
                } while (map.hasRemaining());
                map.limit(map.capacity());
            }
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Mapped[");
            buffer.append("numMaps = ").append(numMaps);
            buffer.append(", timeInGetMap = ").append(timeInGetMap);
            buffer.append(", maps = ").append(maps == null ? "null" : Arrays.asList(maps).toString());
            buffer.append("]");
            return buffer.toString();
        }

    }

    private class Direct implements VirtualMap {

        /**
         * These scratch buffers are shared across calls; the outer methods are synchronized. Both
         * implementations read big-endian, the ByteBuffer default.
         */
        private final ByteBuffer byteBuf = ByteBuffer.allocate(BYTE_SIZE);
        private final ByteBuffer shortBuf = ByteBuffer.allocate(SHORT_SIZE);
        private final ByteBuffer intBuf = ByteBuffer.allocate(INT_SIZE);
        private final ByteBuffer longBuf = ByteBuffer.allocate(LONG_SIZE);

        public VirtualMap put(ByteBuffer src, long fromPos) throws IOException {
            // A positional write leaves the channel position unchanged. Writing past the end grows
            // the file.
            int bytesWritten;
            do {
                bytesWritten = fileChannel.write(src, fromPos);
                fromPos += bytesWritten;
            } while (src.hasRemaining() && bytesWritten > 0);
            return this;
        }

        public VirtualMap get(byte[] dest, long fromPos) throws IOException {
            return get(ByteBuffer.wrap(dest), fromPos);
        }

        public VirtualMap get(ByteBuffer dest, long fromPos) throws IOException {
            fileChannel.read(dest, fromPos);
            return this;
        }

        public byte get(long fromPos) throws IOException {
            // If the read hits end of file and returns fewer bytes, flip() sets a short limit and
            // the get throws BufferUnderflowException instead of returning zeros.
            byteBuf.clear();
            fileChannel.read(byteBuf, fromPos);
            byteBuf.flip();
            return byteBuf.get();
        }

        public short getShort(long fromPos) throws IOException {
            shortBuf.clear();
            fileChannel.read(shortBuf, fromPos);
            shortBuf.flip();
            return shortBuf.getShort();
        }

        public int getInt(long fromPos) throws IOException {
            intBuf.clear();
            fileChannel.read(intBuf, fromPos);
            intBuf.flip();
            return intBuf.getInt();
        }

        public long getLong(long fromPos) throws IOException {
            longBuf.clear();
            fileChannel.read(longBuf, fromPos);
            longBuf.flip();
            return longBuf.getLong();
        }

        public void transferTo(WritableByteChannel writer) throws IOException {
            // Uses the on-disk length from File rather than dataSize.
            FileUtility.transferTo(fileChannel, length(), writer);
        }

    }

    /**
     * A helper method to close a dataFile
     * 
     * @param dataFile
     */
    public static void close(IDataFile dataFile) {
        // Accepts null, so callers need no check before closing.
        if (dataFile != null) {
            dataFile.close();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(LangUtils.getClassShortName(this.getClass())).append("@").append(hashCode()).append("[ ");
        sb.append("path = ").append(path);
        sb.append(", dataSize = ").append(dataSize);
        sb.append(", fileChannel.isOpen = ").append(fileChannel != null ? "" + fileChannel.isOpen() : "null");
        sb.append(", fileLock = ").append(fileLock);
        sb.append("]");
        return sb.toString();
    }
}
