package com.renrilin.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A file handle that allows one handle-like access to various FileChannel-related resources, such as FileLock's,
 * ByteBuffer's, ReadBuffer's, etc.
 */
public class FileHandle {

    private static final Logger log = Logger.getLogger(FileHandle.class.getName());

    // 256 K
    private static final int MAX_IN_MEMORY_SIZE = 256 * 1024;

    private final File file;

    private FileChannel fileChannel;
    private FileLock fileLock;
    private ReadBuffer readBuffer;
    private ByteBuffer byteBuffer;
    private int maxInMemorySize = MAX_IN_MEMORY_SIZE;
    private boolean mapped;

    /**
     * Directories get a handle that is never opened, so getFileChannel() stays null and both
     * buffer getters return null. Passing lock also opens the file for writing.
     */
    public static FileHandle getFileHandle(File file, boolean lock) throws FileNotFoundException, IOException {
        FileHandle fileHandle = new FileHandle(file);
        if (!file.isDirectory()) {
            fileHandle.open(lock);
        }
        return fileHandle;
    }

    public FileHandle(File file) {
        this.file = file;
    }

    public void setMaxInMemorySize(int maxInMemorySize) {
        this.maxInMemorySize = maxInMemorySize;
    }

    public File getFile() {
        return file;
    }

    public void open(boolean lock) throws FileNotFoundException, IOException {
        // The lock flag doubles as the write flag because FileChannel.tryLock() takes an exclusive
        // lock, which a read-only channel refuses.
        this.open(lock, lock);
    }

    /**
     * Falls back to an unlocked open when locking fails or the file cannot be opened. The retry
     * always passes lock=false, so it recurses at most once, and any exception it throws reaches
     * the caller.
     */
    public void open(boolean lock, boolean write) throws FileNotFoundException, IOException {
        boolean retry = false;
        try {

            if (file.isDirectory()) {
                log.fine("Can't open a handle to a directory!");
                return;
            }

            // Mode "rw" creates a missing file, so only read-only mode needs this check.
            if (!write && !file.exists()) {
                throw new FileNotFoundException("File must exist for read-only mode! - file=" + file);
            }

            fileChannel = new RandomAccessFile(file, write ? "rw" : "r").getChannel();

            if (lock) {
                try {
                    // tryLock can throw instead of returning null, for example when this JVM
                    // already holds an overlapping lock. Both outcomes lead to the unlocked retry.
                    fileLock = fileChannel.tryLock();
                } catch (Throwable e) {
                    log.finer("FileHandle.tryLock() exception=" + e);
                }
                // no lock: close the channel and let the finally{} reopen it without a lock
                if (fileLock == null) {
                    // Close this channel before the retry opens a new one; otherwise it would stay
                    // open with nothing referencing it.
                    fileChannel.close();
                    fileChannel = null;
                    throw new FileLockException();
                }
            }

        } catch (FileLockException e) {
            // this is the case where we fail to lock the file and need to open an unlocked handle instead
            log.finer("Cannot obtain file lock...attempting w/o lock. " + this);
            retry = true;
        } catch (FileNotFoundException e) {
            // this is the case where we fail to open the file and need to open an unlocked (and possibly read-only)
            // handle instead
            if (lock) {
                log.finer("Cannot open file...attempting w/o lock. " + this);
                retry = true;
                write = false;
            } else {
                // opened w/o locking and still couldn't open the file
                throw e;
            }
        } finally {
            // Runs after the catch blocks have set retry. On the fallback path the caught
            // exception is not rethrown, and the caller gets the result of the unlocked open.
            if (retry) {
                this.open(false, write);
            }
        }

    }

    /**
     * May be called repeatedly because each field is nulled once it is released. The lock is
     * released before its channel is closed, and failures are logged rather than thrown.
     */
    public void close() {
        if (fileLock != null) {
            try {
                fileLock.release();
            } catch (IOException e) {
                log.log(Level.WARNING, "Exception releasing lock " + e.getMessage(), e);
            }
            fileLock = null;
        }
        if (fileChannel != null) {
            try {
                fileChannel.close();
            } catch (IOException e) {
                log.log(Level.WARNING, "Exception closing channel " + e.getMessage(), e);
            }
            fileChannel = null;
        }
        readBuffer = null;
        if (byteBuffer != null) {
            byteBuffer = null;
            if (mapped) {
                // On some (buggy) JVM's, memory mapped buffers hold the
                // underlying file open long after the buffer/channel/stream are
                // closed; *Please read the API docs for MappedByteBuffer*
                // Not sure this will actually force the GC of mapped byte buffers, but maybe.
                System.gc();
            }
        }
    }

    public FileChannel getFileChannel() {
        return fileChannel;
    }

    /**
     * Return a {@link com.renrilin.io.ReadBuffer} for this file.
     * 
     * @throws IOException
     */
    public ReadBuffer getReadBuffer() throws IOException {
        return getReadBuffer(null);
    }

    /**
     * Return a {@link com.renrilin.io.ReadBuffer} for this file.
     * 
     * @param memoryRegion
     *        an optional {@link com.renrilin.io.MemoryRegion} to help decide the type of ReadBuffer.
     * @throws IOException
     */
    public synchronized ReadBuffer getReadBuffer(MemoryRegion memoryRegion) throws IOException {
        // Built once and cached. Later calls return the same instance and ignore memoryRegion.
        // Returns null while no channel is open.
        if (fileChannel != null && readBuffer == null) {

            if (memoryRegion != null) {
                // it is the caller responsibility to set the MemoryRegion's length with an appropriate value
                if (log.isLoggable(Level.FINE)) {
                    log.fine("RE-USING MemoryRegion w/ FileChannelReadBuffer as the ReadBuffer for file=" + file);
                }
                readBuffer = new FileChannelReadBuffer(fileChannel, memoryRegion);
            } else {

                long len = fileChannel.size();

                // With the 256 KiB default, a 262144-byte file is copied into memory and a
                // 262145-byte file is read through the channel.
                if (len <= maxInMemorySize) {

                    if (log.isLoggable(Level.FINE)) {
                        log.fine("Using ByteBufferReadBuffer as the ReadBuffer for file=" + file + ", len=" + len);
                    }
                    // The size is within maxInMemorySize here, so getByteBuffer() takes its
                    // copying branch rather than mapping, unless a buffer is already cached.
                    readBuffer = new ByteBufferReadBuffer(getByteBuffer());

                } else {

                    // TODO: make memoryRegion a required parameter here so that callers that want to change the amount
                    // of in memory vs. out of memory turned on can specify it. this is only really useful once we
                    // support buffer sizes > maxIntMemorySize
                    if (log.isLoggable(Level.FINE)) {
                        log.fine("Using FileChannelReadBuffer as the ReadBuffer for file=" + file + ", len=" + len);
                    }
                    readBuffer = new FileChannelReadBuffer(fileChannel);

                }
            }
        }
        return readBuffer;
    }

    /**
     * Return a {@link java.nio.ByteBuffer} for this file or null if the file isn't open.
     * 
     * @return a {@link java.nio.ByteBuffer} for this file or null if the file isn't open.
     * @throws IOException
     */
    public synchronized ByteBuffer getByteBuffer() throws IOException {
        if (fileChannel != null && byteBuffer == null) {
            // The read below uses and advances the channel's own position, so it must start at 0.
            // Afterwards the position is left at the end of the data read.
            fileChannel.position(0);

            long sourceLength = fileChannel.size();
            if (sourceLength <= maxInMemorySize) {

                // Buffers over 64 KiB (65536 bytes) are allocated off-heap. The int cast cannot
                // overflow because sourceLength is at most maxInMemorySize.
                byteBuffer =
                        sourceLength > 64 * 1024 ? ByteBuffer.allocateDirect((int)sourceLength) : ByteBuffer
                                .allocate((int)sourceLength);

                if (fileChannel.read(byteBuffer) == -1) {
                    // TODO: what's the best thing to do here if we don't read all of the bytes?
                    throw new IOException("End of stream getting byte buffer! " + this);
                }
                // Flip so the buffer exposes bytes 0 up to the count read.
                byteBuffer.flip();
            } else {

                if (log.isLoggable(Level.FINE)) {
                    log.fine("Memory-mapping file=" + file + ", len=" + sourceLength);
                }

                // TODO: should we track how much we've mapped so that we can somehow free it later???
                mapped = true;
                // The mapping is read-only, so it works on an "r" channel, and any put on the
                // buffer throws ReadOnlyBufferException.
                byteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, sourceLength);
            }
        }
        return byteBuffer;
    }

    /**
     * A helper method to close a fileHandle.
     * 
     * @param fileHandle
     */
    public static void close(FileHandle fileHandle) {
        // Accepts null, so callers need no check before closing.
        if (fileHandle != null) {
            fileHandle.close();
        }
    }
}
