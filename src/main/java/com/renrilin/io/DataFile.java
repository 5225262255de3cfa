package com.renrilin.io;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.WritableByteChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A random-access file with an optional fixed-size header at offset 0 and a cached size. Reads and
 * writes are synchronized on this object because the small scratch buffers below are shared by
 * every call.
 */
public class DataFile extends ADataFile {

  private static final Logger log = Logger.getLogger(DataFile.class.getName());

  // re-used by single threaded data file access, to reduce gc
  private final ByteBuffer    byteBuf   = ByteBuffer.allocate(1);
  private final ByteBuffer    shortBuf  = ByteBuffer.allocate(2);
  private final ByteBuffer    intBuf    = ByteBuffer.allocate(4);
  private final ByteBuffer    longBuf   = ByteBuffer.allocate(8);
  private final ByteBuffer    doubleBuf = ByteBuffer.allocate(8);

  /**
   * Sized to headerSize. With a header size of 0 it holds nothing, and no header is ever written.
   */
  protected final ByteBuffer  headerBuffer;

  private final File          path;
  private RandomAccessFile    raf;
  private FileLock            fileLock;
  private final boolean       forceWhenClosing;
  private boolean             alwaysForce;

  // cached value
  private long                dataSize;
  /**
   * Starts true, so a new DataFile counts as closed until open() succeeds.
   */
  private boolean             closed    = true;
  protected final int         headerSize;

  public DataFile(String path) {
    this(path, 0);
  }

  public DataFile(String path, int headerSize) {
    this.path = new File(path);
    this.headerSize = headerSize;
    this.headerBuffer = ByteBuffer.allocate(this.headerSize);
    // Read once per instance. A later change to the property does not affect files already
    // constructed.
    this.forceWhenClosing =
        SystemProperties.getOptionalBoolean("com.renrilin.io.forceFileChannelDuringClose", false);
  }

  /**
   * get the size of the header, may be 0
   */
  public final int getHeaderSize() {
    return headerSize;
  }

  /**
   * @return the path to the DataFile. Do not call this method from another class, or the file may become unreadable
   * (for example, don't open this file from elsewhere).
   */
  public final File getPath() {
    return path;
  }

  /**
   * @return the path of the directory containing the DataFile.
   */
  public String getParentPath() {
    return getPath().getParent();
  }

  /**
   * @return true if the file exists on disk
   */
  public boolean exists() {
    return getPath().exists();
  }

  /**
   * @return length of file length on disk (including header)
   */
  public long length() {
    return getPath().length();
  }

  /**
   * @return true if the DataFile can be written to. Note this is file checking, and does involve an operating system
   * call... use with care
   */
  public boolean canWrite() {
    return getPath().canWrite();
  }

  /**
   * If true, always call force after each write, potentially slows down the system
   */
  public final void setAlwaysForce(boolean alwaysForce) {
    this.alwaysForce = alwaysForce;
  }

  /**
   * Opens the file and attempts to lock it, if it is not already open. Note, this call does NO error handling and
   * does not report the lock status if the file was already open.
   * 
   * @return this data file
   * @throws FileNotFoundException if the file cannot be opened
   * @throws IOException if there is some exception opening the file
   */
  public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
    // Only the first call opens. Further calls return at once, without rechecking the file or the
    // lock.
    if (!isOpen()) {
      // A failed earlier open can leave raf set while closed is still true. This releases that
      // handle before a new one is made.
      closeFile(); // just in case there was a weird interruption somewhere

      // Open the raf first, then get the lock.
      this.raf = new RandomAccessFile(path, "rw");

      // read the current size of the file
      try {
        this.dataSize = this.raf.getChannel().size();
      } catch (IOException e) {
        throw new DataFileIOException("open(): " + this, e);
      }

      try {
        // tryLock returns null when another program holds the lock, and throws
        // OverlappingFileLockException when this JVM already holds one. Both cases are only
        // logged, and the file is then used unlocked.
        this.fileLock = this.raf.getChannel().tryLock();
      } catch (Throwable e) {
        log.warning("DataFile.tryLock() exception=" + e);
      }
      if (this.fileLock == null) {
        log.warning("Failed to get a lock on the file! - path=" + path);
      }

      if (log.isLoggable(Level.FINER)) {
        log.finer("OPENED::: " + this);
      }

      // this is done at the last possible moment (after locks and such are setup) so init() can use these fields
      this.closed = false;

      // now let the implementation do things here
      init();
    } else {
      // If it is open, this call does NO error handling and does not return the lock
      // status.
      if (log.isLoggable(Level.FINEST)) {
        log.finest("DataFile already open. " + this);
      }
    }

    return this;
  }

  /**
   * @return true if the <tt>DataFile</tt> has been locked for exclusive access
   */
  public final boolean isLocked() {
    // A lock also becomes invalid once its channel is closed.
    return fileLock != null && fileLock.isValid();
  }

  /**
   * closes the file, and cleans up any other resources opened for the myFile.
   */
  public final void close() {
    // If cleanup() fails, the failure is logged and the file is still closed.
    try {
      // let the implementation do cleanup
      cleanup();
    } catch (Throwable e) {
      log.log(Level.WARNING, "Exception in cleanup() while closing file - " + this + ", e=" + e, e);
    }
    closeFile();
    if (log.isLoggable(Level.FINER)) {
      log.finer("CLOSED::: " + this);
    }
  }

  protected void cleanup() {
    // default is empty method
  }

  private void closeFile() {
    // Set first so that isOpen() reports closed even if releasing or closing below throws.
    this.closed = true;

    // try the unlocking et al first in case they file channel causes a problem
    if (this.fileLock != null) {
      try {
        // Released before the channel closes, because the lock is tied to that channel.
        this.fileLock.release();
      } catch (Throwable e) {
        log.log(Level.FINER, "Exception releasing file lock during close - " + this + ", e=" + e, e);
      } finally {
        this.fileLock = null;
      }
    }

    RandomAccessFile rafRef = this.raf;
    if (rafRef != null) {
      if (this.forceWhenClosing) {
        try {
          FileChannel channel = rafRef.getChannel();
          if (channel.isOpen()) {
            // Flushes content but not metadata. This happens only when the system property enables
            // it.
            channel.force(false);
          }
        } catch (Throwable e) {
          log.log(Level.FINER, "Exception forcing write during close - " + this + ", e=" + e, e);
        }
      }
      try {
        rafRef.close();
      } catch (Throwable e) {
        log.log(Level.FINER, "Exception closing file - " + this + ", e=" + e, e);
      } finally {
        // Cleared even if close throws, so a later open starts from scratch.
        this.raf = null;
      }
    }
  }

  private RandomAccessFile getRaf() throws DataFileClosedException {
    // Checks only the handle, not the closed flag.
    if (this.raf != null) {
      return this.raf;
    }
    throw new DataFileClosedException("Date file is closed! " + this);
  }

  /**
   * @return true if the DataFile is currently open. This call is lightweight (does not check)
   */
  @Override
  protected boolean isOpen() {
    return !this.closed && this.raf != null;
  }

  /**
   * called to test if the file is open and ready.
   * 
   * @throws DataFileClosedException
   */
  public final void checkOpen() throws DataFileClosedException {
    if (!isOpen()) {
      throw new DataFileClosedException("Date file is closed! " + this);
    }

    // make sure its open
    try {
      // Beyond the flags, the descriptor and channel must still be open and the file must still
      // exist on disk. A file deleted from under this object counts as closed.
      boolean valid = raf.getFD().valid() && raf.getChannel().isOpen() && this.path.exists();
      if (!valid) {
        throw new DataFileClosedException("Date file is closed (invalid)! " + this);
      }
    } catch (IOException e) {
      // this is thrown only when it is closed
      throw new DataFileClosedException("Exception calling checkOpen(), returning false " + e + ", " + this);
    }
  }

  public synchronized void clear() throws IOException {
    truncate(0);
  }

  /**
   * delete the datafile. Note, that the file is closed first, to decrease the chances of the delete not working
   * 
   * @return true if the file was deleted
   */
  public boolean delete() {

    // close then attempt to delete
    close();
    // dataSize is zeroed only when the delete succeeds. The file stays closed either way.
    boolean deleted = this.path.delete();
    if (deleted) {
      this.dataSize = 0L;
    }

    return deleted;
  }

  /**
   * initialize the myFile. The initial header is written if the file is smaller than the header size
   * 
   * @throws IOException
   */
  protected void init() throws IOException {
    // An existing header is kept, and only a file shorter than the header gets a fresh one. For a
    // new empty file this writes headerSize bytes, and dataSize becomes headerSize.
    if (this.headerSize > 0 && getDataSize() < this.headerSize) {
      byte[] headerBytes = getInitHeaderBytes();
      writeHeader(headerBytes);
    }
  }

  /**
   * Get the initial header bytes to write to a file during initialization. Empty byte array by default.
   * 
   * @return initial header bytes to write to a file, if dataSize < headerSize and headerSize > 0
   */
  protected byte[] getInitHeaderBytes() {
    return new byte[this.headerSize];
  }

  // force synch on everything for thread safety
  protected final synchronized void writeHeader(byte[] headerBytes) throws IOException {
    // The length must match exactly. A mismatch throws an unchecked exception before anything is
    // written.
    if (headerBytes.length != this.headerSize) {
      throw new DebugRuntimeException("Header bytes length DOES NOT MATCH header size! headerBytes.length="
        + headerBytes.length + ", headerSize=" + this.headerSize);
    }
    this.headerBuffer.clear();
    this.headerBuffer.put(headerBytes);
    this.headerBuffer.flip();
    writeHeader();
  }

  /**
   * use fillHeader() and then write the bytes to the myFile column
   * 
   * @throws IOException
   */
  protected final synchronized void saveHeader() throws IOException {
    // Only what fillHeader() puts is written, starting at offset 0. If it puts fewer than
    // headerSize bytes, the rest of the on-disk header is left unchanged.
    this.headerBuffer.clear();
    fillHeader();
    this.headerBuffer.flip();
    writeHeader();
  }

  /**
   * Override this to update the header byte buffer before it is saved to the file. ie .putInt(x)
   */
  protected synchronized void fillHeader() {
    // empty method in implementation
  }

  /**
   * Write the header buffer to the start of the file
   */
  protected final synchronized void writeHeader() throws IOException {
    writeToFile(this.headerBuffer, 0L);
  }

  /**
   * read the header from the myFile into the headerBuffer
   * 
   * @throws IOException
   */
  protected final synchronized void readHeader() throws IOException {
    this.headerBuffer.clear();
    get(this.headerBuffer, 0L);
    // After the flip the limit equals the bytes actually read, so a file shorter than the header
    // yields a shorter buffer.
    this.headerBuffer.flip();
  }

  /**
   * access to the entire header byte array
   */
  protected final synchronized byte[] getHeader() throws IOException {
    // Bytes past the end of the file stay zero in the returned array.
    byte[] bytes = new byte[this.headerSize];
    get(bytes, 0L);
    return bytes;
  }

  public synchronized void truncate(long size) throws IOException {
    try {
      FileChannel channel = getRaf().getChannel();
      // FileChannel.truncate never grows a file. A size at or above the current length leaves the
      // file as it is.
      channel.truncate(size);

      // read the size back from the channel
      this.dataSize = channel.size();
      // Truncating below the header size, as clear() does with 0, writes a fresh header from
      // getInitHeaderBytes().
      init(); // need to recreate the header
    } catch (DataFileClosedException e) {
      // Rethrown unchanged so a closed file is not reported as a general I/O failure.
      throw e;
    } catch (IOException e) {
      // If the file turns out to be closed or invalid, this throws DataFileClosedException instead
      // of the wrapped error below.
      checkOpen();
      // other expetion, category
      throw new DataFileIOException("truncate(): " + this, e);
    }
  }

  public final synchronized long getDataSize() {
    return this.dataSize;
  }

  public final synchronized long getContentsSize() {
    // Never negative. A dataSize of 100 with a headerSize of 16 gives 84, and a file no longer
    // than its header gives 0.
    return this.dataSize > this.headerSize ? this.dataSize - this.headerSize : 0L;
  }

  public synchronized void write(ByteBuffer src, long position) throws IOException {
    writeToFile(src, position);
  }

  /**
   * write the buffer to the myFile at the specified position
   * 
   * @throws DataFileTooLargeException if the filesystem does not have enough room from me
   * @throws IOException if some other problem happened while writing to the file
   */
  protected final synchronized void writeToFile(ByteBuffer src, long position) throws IOException {
    try {
      int originalRem = src.remaining();
      FileChannel channel = getRaf().getChannel();
      int totalBytesWritten = 0;
      int bytesWritten;
      // a single write may not write the whole buffer, so keep writing
      do {
        // FileChannel.write may write only part of the buffer. The loop ends when the buffer is
        // drained or a write makes no progress.
        bytesWritten = channel.write(src, position + totalBytesWritten);
        totalBytesWritten += bytesWritten;
      } while (src.hasRemaining() && bytesWritten > 0);

      long endOfWrite = position + totalBytesWritten;
      // optimization to prevent an OS call each write for the dataSize
      if (endOfWrite > this.dataSize) {
        this.dataSize = endOfWrite;
      }

      // A short write throws the unchecked DebugRuntimeException rather than an IOException.
      if (totalBytesWritten != originalRem) {
        throw new DebugRuntimeException("Bytes written DOES NOT MATCH num in buffer - originalRem=" + originalRem
          + ", totalBytesWritten=" + totalBytesWritten + ", " + this);
      }

      if (this.alwaysForce) {
        // Flushes content but not metadata, after every write while alwaysForce is set.
        channel.force(false);
      }
    } catch (DataFileClosedException e) {
      throw e;
    } catch (IOException e) {
      checkOpen();

      // out of space errors are recognized by the exception message
      String msg = e.getMessage();
      // These checks depend on the platform's exception text. Any other wording falls through to
      // DataFileIOException.
      if (msg != null && (msg.indexOf("not enough space") > -1 || msg.indexOf("File too large") > -1)) {
        throw new DataFileTooLargeException("write(): " + this, e);
      }

      // other expetion, category
      throw new DataFileIOException("write(): " + this, e);
    }
  }

  /**
   * write the buffer to the end of the myFile
   * 
   * @throws {@link DataFileTooLargeException} if the filesystem does not have enough room from me
   */
  public synchronized void write(ByteBuffer src) throws IOException {
    // Appends at the cached size, which matches the file only while all writes go through this
    // object.
    write(src, this.dataSize);
  }

  public synchronized byte[] getBytes(int size, long position) throws IOException {
    byte[] buf = new byte[size];
    get(buf, position);
    return buf;
  }

  public synchronized int get(byte[] dst, long position) throws IOException {
    try {
      RandomAccessFile r = getRaf();
      r.seek(position);
      // Returns the count read, which can be less than dst.length, or -1 at end of file.
      return r.read(dst);
    } catch (DataFileClosedException e) {
      throw e;
    } catch (IOException e) {
      checkOpen();
      // other expetion, category
      throw new DataFileIOException("get(): " + this, e);
    }
  }

  public synchronized int get(ByteBuffer dst, long position) throws IOException {
    try {
      return getRaf().getChannel().read(dst, position);
    } catch (DataFileClosedException e) {
      throw e;
    } catch (IOException e) {
      checkOpen();
      // other expetion, category
      throw new DataFileIOException("get(): " + this, e);
    }
  }

  public synchronized byte get(long position) throws IOException {
    this.byteBuf.clear();
    try {
      // The read count is not checked. At or past end of file the flipped buffer is empty, and
      // get() throws BufferUnderflowException.
      getRaf().getChannel().read(this.byteBuf, position);
    } catch (DataFileClosedException e) {
      throw e;
    } catch (IOException e) {
      checkOpen();
      // other expetion, category
      throw new DataFileIOException("get(): " + this, e);
    }
    this.byteBuf.flip();
    return this.byteBuf.get();
  }

  public synchronized short getShort(long position) throws IOException {
    this.shortBuf.clear();
    try {
      // Values are big-endian, the ByteBuffer default, matching writeShort. With fewer than 2
      // bytes left in the file, getShort() throws BufferUnderflowException.
      getRaf().getChannel().read(this.shortBuf, position);
    } catch (DataFileClosedException e) {
      throw e;
    } catch (IOException e) {
      checkOpen();
      // other expetion, category
      throw new DataFileIOException("getShort(): " + this, e);
    }
    this.shortBuf.flip();
    return this.shortBuf.getShort();
  }

  public synchronized int getInt(long position) throws IOException {
    this.intBuf.clear();
    try {
      getRaf().getChannel().read(this.intBuf, position);
    } catch (DataFileClosedException e) {
      throw e;
    } catch (IOException e) {
      checkOpen();
      // other expetion, category
      throw new DataFileIOException("getInt(): " + this, e);
    }
    this.intBuf.flip();
    return this.intBuf.getInt();
  }

  public synchronized long getLong(long position) throws IOException {
    this.longBuf.clear();
    try {
      getRaf().getChannel().read(this.longBuf, position);
    } catch (DataFileClosedException e) {
      throw e;
    } catch (IOException e) {
      checkOpen();
      // other exception, category
      throw new DataFileIOException("getLong(): " + this, e);
    }
    this.longBuf.flip();
    return this.longBuf.getLong();
  }

  public synchronized double getDouble(long position) throws IOException {
    this.doubleBuf.clear();
    try {
      getRaf().getChannel().read(this.doubleBuf, position);
    } catch (DataFileClosedException e) {
      throw e;
    } catch (IOException e) {
      checkOpen();
      // other expetion, category
      throw new DataFileIOException("getDouble(): " + this, e);
    }
    this.doubleBuf.flip();
    return this.doubleBuf.getDouble();
  }

  public synchronized void write(long position, byte value) throws IOException {
    this.byteBuf.clear();
    this.byteBuf.put(value).flip();
    // Routed through the overridable write(ByteBuffer, long), so a subclass sees every typed
    // write.
    write(this.byteBuf, position);
  }

  public synchronized void writeShort(long position, short value) throws IOException {
    this.shortBuf.clear();
    this.shortBuf.putShort(value).flip();
    write(this.shortBuf, position);
  }

  public synchronized void writeInt(long position, int value) throws IOException {
    this.intBuf.clear();
    this.intBuf.putInt(value).flip();
    write(this.intBuf, position);
  }

  public synchronized void writeLong(long position, long value) throws IOException {
    this.longBuf.clear();
    this.longBuf.putLong(value).flip();
    write(this.longBuf, position);
  }

  public synchronized void writeDouble(long position, double value) throws IOException {
    this.doubleBuf.clear();
    this.doubleBuf.putDouble(value).flip();
    write(this.doubleBuf, position);
  }

  /**
   * Move the file to the target channel
   */
  public synchronized void transferTo(WritableByteChannel target) throws IOException {
    try {
      // Copies from offset 0 for the on-disk length, header included.
      FileUtility.transferTo(getRaf().getChannel(), length(), target);
    } catch (DataFileClosedException e) {
      throw e;
    } catch (IOException e) {
      checkOpen();
      // other expetion, category
      throw new DataFileIOException("transferTo(): " + this, e);
    }
  }

  /**
   * These static helpers ignore a null file. delete returns false for it.
   */
  public static void open(IDataFile dataFile) throws IOException {
    if (dataFile != null) {
      dataFile.open();
    }
  }

  public static void close(IDataFile dataFile) {
    if (dataFile != null) {
      dataFile.close();
    }
  }

  public static boolean delete(IDataFile dataFile) {
    if (dataFile != null) {
      return dataFile.delete();
    }
    return false;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
    sb.append("path = ").append(this.path);
    sb.append(", closed = ").append(this.closed);
    // Shows whether a lock object is held, not whether that lock is still valid.
    sb.append(", hasLock = ").append(fileLock != null);
    sb.append(", dataSize = ").append(this.dataSize);
    sb.append(", headerSize = ").append(this.headerSize);
    sb.append("]");
    return sb.toString();
  }
}
