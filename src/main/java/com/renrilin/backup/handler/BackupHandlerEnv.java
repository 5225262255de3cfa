package com.renrilin.backup.handler;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.restore.RestoreQueue;
import com.renrilin.backup.save.BackupQueue;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.blowfishj.BlowfishCBCWithPadding;
import com.renrilin.io.CompressionIOException;
import com.renrilin.nio.shared.SharedMemory;
import com.renrilin.nio.shared.SharedMemoryBuffer;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.win.vss.IVolumeShadowSet;
import com.renrilin.os.win.vss.VolumeShadowService;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Per-entity working state for backup handlers. Buffers, deflater and inflater are reused across
 * calls without locking; only VSS access is synchronized.
 */
public final class BackupHandlerEnv {
	private static final Logger log = Logger.getLogger(BackupHandlerEnv.class.getName());

	private static final int READ_BUFFER_SIZE = 4 * 4096;
	private static final int DELTA_BUFFER_SIZE = 0x200000; // 2MB

	/**
	 * 0x240000 is 2,359,296 bytes, which is 2 MB plus 256 KB per region.
	 */
	private static final int SHARED_MEMORY_SIZE = 0x240000;

	private static final int DEFAULT_LOCAL_BUFFER_SIZE = 1048576; // 1 MB

	/**
	 * Inflate and decrypt each get their own slot in buffers, so one result cannot overwrite the
	 * other.
	 */
	private final static int INFLATE_INDEX = 0;
	private final static int DECRYPT_INDEX = 1;

	// try to open vss every minute
	private static final long VSS_RETRY_DELAY = 60L * 1000;

	final long envTime = System.currentTimeMillis();
	final BackupEntity backupEntity;
	final boolean near;
	private final ManifestManager manifestMgr;
	public final Manifest manifest;
	BackupQueue backupQueue;
	private Blowfish128 cipher128;
	private Blowfish448 cipher448;

	public RestoreQueue restoreQueue;

	byte[] readBuffer;
	byte[] deltaBuffer;
	private ByteBuffer[] buffers = new ByteBuffer[2];

	private IVolumeShadowSet vss;

	private final VSSMonitor vssMonitor = new VSSMonitor();

	private HashSet<Character> fixedDriveCache;

	/**
	 * Zero until the first attempt, so the first openVSS call is not delayed. closeVSS resets it
	 * to zero.
	 */
	private long lastVssAttempt;

	private Deflater deflater = new Deflater(Deflater.BEST_SPEED);

	private Inflater inflater = new Inflater();

	private SharedMemory todoSharedMemory;
	private SharedMemory taskSharedMemory;

	/**
	 * Opens the manifest at once, and close() releases it. Only a BackupTarget gets ciphers, read
	 * and delta buffers and shared memory; for other entities these stay null.
	 */
	public BackupHandlerEnv(BackupEntity backupEntity, ManifestManager manifestMgr) {
		this.backupEntity = backupEntity;
		this.near = backupEntity.isNear();
		this.manifestMgr = manifestMgr;
		this.manifest = this.manifestMgr.openManifest();
		if (backupEntity instanceof BackupTarget) {
			this.backupQueue = ((BackupTarget) backupEntity).getBackupQueue();
			this.cipher128 = ((BackupManager) backupEntity.getBackupManager()).getCipher128();
			this.cipher448 = ((BackupManager) backupEntity.getBackupManager()).getCipher448();
			this.readBuffer = new byte[READ_BUFFER_SIZE];
			this.deltaBuffer = new byte[DELTA_BUFFER_SIZE];
			this.todoSharedMemory = new SharedMemory(SHARED_MEMORY_SIZE);
			this.taskSharedMemory = new SharedMemory(SHARED_MEMORY_SIZE);
			if (SystemProperties.isOs(Os.Windows)) {
				// cache the drive letters for the drives that are fixed so when we ask for them by path later we don't have to do much work
				// each time
				this.fixedDriveCache = new HashSet<Character>();
				final List<Volume> fixed = RootPaths.getFixedRootFiles();
				for (final Volume v : fixed) {
					// Keeps only the first character of each fixed root's absolute path.
					// isFixedDrive compares a path's first character against these exactly.
					this.fixedDriveCache.add(v.getRootDir().getAbsolutePath().charAt(0));
				}
			}
		} else {
			if (backupEntity instanceof BackupSource) {
			}
		}
	}

	final Blowfish128 getCipher128() {
		return this.cipher128;
	}

	final Blowfish448 getCipher448() {
		return this.cipher448;
	}

	public final SharedMemoryBuffer getTodoSharedMemoryForBackupData(int len)
			throws SharedMemory.SharedMemoryClosedException {
		final SharedMemoryBuffer sharedMem = this.todoSharedMemory.allocate(len);
		return sharedMem;
	}

	/**
	 * Reserves 54 bytes ahead of the data, skips them and marks there, so reset() returns to the
	 * data start. For len 1000, 1054 bytes are allocated and 1000 remain.
	 */
	final SharedMemoryBuffer getTaskSharedMemoryForBackupData(int len)
			throws SharedMemory.SharedMemoryClosedException {
		final SharedMemoryBuffer sharedMem = this.taskSharedMemory.allocate(54 + len);
		/** NOTE: We move the position past the 54-byte CMD metadata section */
		final ByteBuffer sb = sharedMem.getBuffer();
		sb.position(sb.position() + 54);
		sb.mark();
		assert (len == sb.remaining());
		return sharedMem;
	}

	final ByteBuffer getInflateBuffer(int size) {
		return getBuffer(INFLATE_INDEX, size);
	}

	final ByteBuffer expandInflateBuffer(int size) {
		return this.expandBuffer(INFLATE_INDEX, size);
	}

	final ByteBuffer getDecryptBuffer(int size) {
		return getBuffer(DECRYPT_INDEX, size);
	}

	/**
	 * Reuses the slot's buffer if it is big enough, else replaces it with one of at least 1 MB. A
	 * size of 300 KB gets 1 MB; 3 MB gets 3 MB. clear() resets position and limit only and does
	 * not zero old bytes.
	 */
	private final ByteBuffer getBuffer(int index, int size) {
		ByteBuffer buf = buffers[index];
		if (buf == null || buf.capacity() < size) {
			if (log.isLoggable(Level.FINER)) {
				log.finer(this.backupEntity.getIdPair() + " "
						+ "Env buffer["
						+ index
						+ "] "
						+ ((buf == null) ? "doesn't exist" : ("isn't large enough for size=" + String.valueOf(size)
								+ ", buf=" + String.valueOf(buf))));
			}
			buf = ByteBuffer.allocate(Math.max(DEFAULT_LOCAL_BUFFER_SIZE, size));
			buffers[index] = buf;
		}
		buf.clear();
		return buf;
	}

	private final ByteBuffer expandBuffer(int index, int size) {
		final ByteBuffer buf = this.buffers[index];
		if (buf != null) {
			final ByteBuffer old = buf;
			final ByteBuffer newBuf = this.getBuffer(index, size);
			// Copies old's bytes from its position to its limit, then restores the position.
			// Inflate keeps position 0, so every byte inflated so far carries over.
			if (old != newBuf) {
				final int pos = old.position();
				newBuf.put(old);
				newBuf.position(pos);
			}
			return newBuf;
		}
		return this.getBuffer(index, size);
	}

	/**
	 * Reads all of the data available in the input buffer and compresses it into the output buffer, starting at the output
	 * buffer's position. Upon return, the output buffer's limit will be the end of the compressed data. Note, this method
	 * does not modify the input buffer and its position is unchanged.
	 */
	final int deflate(ByteBuffer input, ByteBuffer output) throws CompressionIOException {
		try {
			this.deflater.reset();
			// Works on the backing arrays directly, so both buffers must be array-backed. The
			// input buffer is left unchanged.
			this.deflater.setInput(input.array(), input.position(), input.remaining());
			// Makes this single-shot: if output is too small, finished() stays false and the call
			// fails instead of returning partial data.
			this.deflater.finish();
			int outPos = output.position();
			int compressedDataLength = this.deflater.deflate(output.array(), outPos, output.remaining());
			if (!this.deflater.finished()) {
				throw new Exception("Deflate DID NOT FINISH! compressedDataLength=" + compressedDataLength);
			}
			output.limit(outPos + compressedDataLength);
			return compressedDataLength;
		} catch (Exception e) {
			throw new CompressionIOException("IOException in BackupHandler.deflate - input=" + input + ", output="
					+ output + ", " + this, e);
		}
	}

	/**
	 * Inflates the remaining bytes of the input buffer. Upon return, the output buffer's position will be 0 and its limit
	 * will be the length of the inflated data. Note, this method does not modify the input buffer and its position is
	 * unchanged. Be sure to copy or use the data from the output buffer before calling this method again, as the output
	 * buffer may be reused (and modified).
	 */
	final ByteBuffer inflate(ByteBuffer input) throws CompressionIOException {
		this.inflater.reset();
		this.inflater.setInput(input.array(), input.position(), input.remaining());
		ByteBuffer result = null;
		int rem = 0;
		int resultLength = 0;
		int offset = 0;
		try {
			while ((rem = this.inflater.getRemaining()) > 0) {
				if (result == null) {
					// First guess is four times the compressed size, so 1000 bytes ask for 4000.
					// getBuffer still never returns less than 1 MB.
					result = this.getInflateBuffer(rem << 2);
					offset = 0;
				} else {
					// Output is full but input remains. Doubles capacity, keeps what is inflated
					// and resumes at the old capacity: 1 MB grows to 2 MB and writing resumes at
					// byte 1,048,576.
					offset = result.capacity();
					result = this.expandInflateBuffer(offset << 1);
				}
				resultLength += this.inflater.inflate(result.array(), offset, result.capacity() - offset);
			}
			// Catches truncated streams. Empty input skips the loop and also fails here.
			if (!this.inflater.finished()) {
				throw new Exception("Inflate DID NOT FINISH! resultLength=" + resultLength);
			}
			result.limit(resultLength);
			return result;
		} catch (Exception e) {
			throw new CompressionIOException("IOException in BackupHandler.inflate - rem=" + rem + ", resultLength="
					+ resultLength + ", offset=" + offset + ", input=" + input + ", result=" + result + ", " + this, e);
		}
	}

	/**
	 * Writes at output's position and sets its limit to the end of the ciphertext. Output must
	 * have room.
	 */
	final void encrypt(final Blowfish448 cipher, final ByteBuffer toEncrypt, final ByteBuffer output)
			throws CryptoException {
		final int outPos = output.position();
		final int numBytes = cipher.encrypt(toEncrypt.array(), toEncrypt.position(), toEncrypt.remaining(),
				output.array(), outPos);
		output.limit(outPos + numBytes);
	}

	/**
	 * Decrypts the received ByteBuffer and returns the resulting data in an output ByteBuffer. The current position of the
	 * toDecrypt buffer is assumed to be the beginning of the data and its limit is the end of the data. Returns the
	 * resulting data of the decryption in a buffer for which the position is the beginning of the data and its limit is the
	 * end (1 after the last byte). This method performs no action on the toDecrypt buffer; that is, its current position and
	 * limit are unchanged at the end of this method.
	 */
	final ByteBuffer decrypt(final Blowfish448 cipher, final ByteBuffer toDecrypt)
			throws BlowfishCBCWithPadding.InvalidPaddingException, CryptoException {
		final int inputLength = toDecrypt.remaining();
		final int outputSize = cipher.getDecryptOutputSize(inputLength);
		final ByteBuffer output = this.getDecryptBuffer(outputSize);
		final int numBytes = cipher.decrypt(toDecrypt.array(), toDecrypt.position(), inputLength, output.array(),
				output.position());
		try {
			// numBytes is the data length because getBuffer left output at position 0. A count
			// beyond capacity is rethrown with the sizes attached.
			output.limit(numBytes);
			return output;
		} catch (final RuntimeException e) {
			throw new RuntimeException("Decrypt output limit Exception!" + " DEBUG INFO: toDecrypt=" + toDecrypt
					+ ", inputLength=" + inputLength + ", outputSize=" + outputSize + ", output=" + output
					+ ", numBytes=" + numBytes, e);
		}
	}

	/**
	 * Try to open up VSS by repeatedly calling this method. If the vss is already open this returns true. If the service is
	 * not available, or the last attempt was made less than VSS_RETRY_DELAY ago, this returns false. Only one shadow set is
	 * created at a time.
	 */
	public final boolean openVSS() {
		// NOTE: we must be careful not to create more then 1 shadow set here (that is the whole point of this lock!)
		synchronized (this.vssMonitor) {
			if (this.vss != null && this.vss.isOpen()) {
				return true;
			}

			// Allows at most one attempt per VSS_RETRY_DELAY. The finally block stamps every
			// attempt, successful or not.
			if (System.currentTimeMillis() - this.lastVssAttempt > VSS_RETRY_DELAY
					&& VolumeShadowService.getInstance().isAvailable()) {
				try {
					final Stopwatch st = new Stopwatch();
					final Set<String> volumes = new HashSet<String>();
					Collection<Volume> fixedRootFiles = RootPaths.getFixedRootFiles();
					for (final Volume fixedRoot : fixedRootFiles) {
						volumes.add(fixedRoot.getRootDir().getPath());
					}
					final IVolumeShadowSet tmp = VolumeShadowService.getInstance().createVolumeShadowSet();
					final boolean opened = tmp.open(volumes);
					if (!opened) {
						return false;
					}
					this.vss = tmp;
					log.fine("VSS opened. time(ms)=" + st.stop() + ", " + this);
					return true;
				} catch (final Exception e) {
					log.warning("Failed to open VolumeShadowService! " + e.getMessage() + "; cause: " + e.getCause());
				} finally {
					this.lastVssAttempt = System.currentTimeMillis();
				}
			}
			return false;
		}
	}

	public IVolumeShadowSet getVss() {
		synchronized (this.vssMonitor) {
			// A set that is no longer open is closed and dropped, so the caller gets null. Calling
			// closeVSS here works because Java monitors are reentrant.
			if (this.vss != null && !this.vss.isOpen()) {
				log.warning("VSS is NOT open!" + this);
				this.closeVSS();
			}
			return this.vss;
		}
	}

	public final void closeVSS() {
		synchronized (this.vssMonitor) {
			if (this.vss != null) {
				this.vss.close();
				this.vss = null;
				this.lastVssAttempt = 0;
			}
		}
	}

	public final boolean isFixedDrive(String path) {
		boolean fixed = true;
		// Without a cache (not Windows, or not a target) or with an empty path, every path counts
		// as fixed.
		if (this.fixedDriveCache != null && LangUtils.hasValue(path)) {
			fixed = this.fixedDriveCache.contains(path.charAt(0));
		}
		return fixed;
	}

	public final void close() {
		if (this.todoSharedMemory != null) {
			this.todoSharedMemory.close();
		}
		if (this.taskSharedMemory != null) {
			this.taskSharedMemory.close();
		}
		this.manifestMgr.closeManifest(this.manifest);
		this.manifestMgr.closeFilesIfUnused();
		this.closeVSS();
		// Frees native zlib state. deflate and inflate must not be called after close.
		this.deflater.end();
		this.inflater.end();
		this.readBuffer = null;
		this.deltaBuffer = null;
		this.fixedDriveCache = null;
	}

	/**
	 * Private lock type, so no code outside this class can synchronize on the VSS lock.
	 */
	private static final class VSSMonitor {
	}

	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder();
		buffer.append("BackupHandlerEnv[");
		buffer.append("envTime = ").append(this.envTime);
		buffer.append(", near = ").append(this.near);
		buffer.append(", buffers = ").append((this.buffers != null) ? Arrays.asList(this.buffers).toString() : "null");
		buffer.append(", todoSharedMemory = ").append(this.todoSharedMemory);
		buffer.append(", taskSharedMemory = ").append(this.taskSharedMemory);
		buffer.append("]");
		return buffer.toString();
	}

}
