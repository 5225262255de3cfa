package com.renrilin.backup.save.delta;

import com.renrilin.backup.manifest.BlockLookupCache;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.WeakIndex;
import com.renrilin.backup.save.Duration;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.utils.ByteArray;

import gnu.trove.TLongArrayList;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generates a list of delta blocks.
 */
public final class DeltaBlockOutputStream extends OutputStream {
	private final static Logger log = Logger.getLogger(DeltaBlockOutputStream.class.getName());
	
	/**
	 * Marks that no default-size weak checksum is cached for the block beginning at start.
	 */
	private final static int PREVIOUS_WEAK_NOT_SET = -1;
	
	private final int defaultBlockSize;
	
	private final IDeltaBlockStreamHandler blockHandler;
	private final BlockLookupCache blockLookupCache;
	private final WeakIndex weakIndex;
	private final IDeltaBlocksContext context;
	private final Duration deltaDuration;
	private long startTime;
	
	private final ExistingBlocks existingBlocks;
	private final boolean rollingEnabled;
	
	private final boolean newFile;

	/**
	 * Block expected next in the previous version's order. When set, it is compared by strong
	 * checksum alone, before any rolling.
	 */
	private ExistingBlocks.ExistingBlock onTrackBlock;
	
	private final RollingEntry[] rollingEntries;
	private final RollingEntry rollingEntry;
	private final boolean singleRolling;
	
	private final MD5 blockMd5 = new MD5();
	private final MD5 fileMd5 = new MD5();
	private final TLongArrayList blockNumbers = new TLongArrayList();
	
	private boolean closed;
	
	private final byte[] singleByte = new byte[1];
	
	/**
	 * Window over the stream data. Bytes before start are already emitted as blocks and may be
	 * dropped on compaction. Bytes in [start, end) are still pending, and start <= position.
	 */
	private final byte[] b;
	
	/**
	 * Track the index within the buffer while rolling over it.
	 */
	private int position;
	
	/**
	 * Track the starting index in the buffer for the block.
	 */
	private int start;
	
	/**
	 * Track the end of the data currently held in the buffer.
	 */
	private int end;
	
	private boolean initialized;

	/**
	 * Weak checksum of the default-size window beginning at start. It is captured during rolling
	 * so a gap block can skip recomputing it.
	 */
	private int previousDefaultBlockWeakChecksum = PREVIOUS_WEAK_NOT_SET;
	
	/**
	 * Log level status cached from log instance.
	 */
	private final boolean finer = log.isLoggable(Level.FINER);

	/**
	 * Count of not enough data cases handled.
	 */
	public int notEnoughDataCount;

	/**
	 * Count of buffer compactions.
	 */
	public int compactCount;
	
	private String debugMsg;

	/**
	 * The working block size becomes the largest of the kept existing sizes and the requested
	 * default, so it can exceed defaultBlockSize. The buffer must hold three such blocks; the
	 * built-in 2 MiB buffer allows blocks up to 699050 bytes.
	 */
	public DeltaBlockOutputStream(BlockLookupCache blockLookupCache, int defaultBlockSize, 
		IDeltaBlockStreamHandler blockHandler, IDeltaBlocksContext context, ExistingBlocks existingBlocks, 
		boolean rollingEnabled, byte[] internalBuffer) throws IOException {
		this.blockLookupCache = blockLookupCache;
		this.weakIndex = this.blockLookupCache.getWeakIndex();
		this.blockHandler = blockHandler;
		this.context = context;
		this.deltaDuration = context.getDeltaDuration();
		
		this.existingBlocks = existingBlocks;
		this.rollingEnabled = rollingEnabled;
		
		if (internalBuffer != null) {
			b = internalBuffer;
		} else {
			b = new byte[1024 * 1024 * 2];
		}
		
		final TreeSet<Integer> blockSizes = existingBlocks.getBlockSizes();
		
		// Also empty when every previous block is below the minimum size, since those are not
		// counted. Matches then never start sequence tracking.
		newFile = blockSizes.isEmpty();
		
		if (blockSizes.isEmpty()) {
			blockSizes.add(defaultBlockSize);
		} else {
			// The set is sorted largest first, so first() is the largest size.
			final int largestExistingBlockSize = blockSizes.first();
			if (largestExistingBlockSize < defaultBlockSize) {
				// add the default block size
				blockSizes.add(defaultBlockSize);
			}
		}
		
		this.defaultBlockSize = blockSizes.first();
		
		if (b.length < 3 * this.defaultBlockSize) {
			throw new DeltaBlockOutputStreamException("Internal buffer is TOO small for defaultBlockSize="
				+ this.defaultBlockSize + ", " + this);
		}
		
		if (rollingEnabled) {
			if (blockSizes.size() == 1) {
				singleRolling = true;
				final int blockSize = blockSizes.first();
				final RollingChecksum checksum = new RollingChecksum();
				rollingEntry = new RollingEntry(b, blockSize, checksum, (blockSize == this.defaultBlockSize));
				rollingEntries = null;
			} else {
				singleRolling = false;
				rollingEntry = null;
				// Entries follow the set's order, so index 0 is always the default size. finish
				// relies on this to skip it.
				rollingEntries = new RollingEntry[blockSizes.size()];
				int i = 0;
				for (int blockSize : blockSizes) {
					final RollingChecksum checksum = new RollingChecksum();
					rollingEntries[i] = new RollingEntry(b, blockSize, checksum, (blockSize == this.defaultBlockSize));
					i++;
				}
			}
		} else {
			singleRolling = false;
			rollingEntry = null;
			rollingEntries = null;
		}
		
		// Assume the stream begins like the previous version, so the first old block is tracked
		// from the start.
		this.onTrackBlock = existingBlocks.getNextBlock();
		
		// before we get going, check the context
		this.context.check();
	}

	
	/**
	 * Only marks the stream closed. Later writes are dropped and not hashed; finish still works.
	 */
	public final void close() {
		try {
			super.close();
		} catch (IOException e) { /* ignore */ }
		closed = true;
	}
	

	private final void trackTime() {
		deltaDuration.addTime(System.currentTimeMillis() - startTime);
	}
	

	private final void trackTimeAndBytes(long bytes) {
		deltaDuration.addTimeAndBytes(System.currentTimeMillis() - startTime, bytes);
	}
	
	
	/**
	 * Only the low byte is written, through the reused one-byte array.
	 */
	public final void write(final int i) throws IOException {
		singleByte[0] = (byte) (i & 0xFF);
		write(singleByte, 0, 1);
	}
	
	
	/**
	 * Buffers the data and emits every block that can be decided now. A window needing bytes not
	 * yet written stays pending for the next write or for finish.
	 */
	public final void write(final byte[] buf, final int offset, final int len) throws IOException {
		if (closed) {
			if (finer) {
				log.finer("Delta block stream is closed!  Ignoring data. " + this);
			}
			context.check();
			return;
		}
		
		boolean roll;
		
		final boolean finer = this.finer;
		final int defaultBlockSize = this.defaultBlockSize;
		final boolean singleRolling = this.singleRolling;
		final RollingEntry rollingEntry = this.rollingEntry;
		final RollingEntry[] rollingEntries = this.rollingEntries;
		final boolean rollingEnabled = this.rollingEnabled;

		// the existing block matched at the current position, if any
		ExistingBlocks.ExistingBlock match = null;
		
		startTime = System.currentTimeMillis();
		
		fileMd5.update(buf, offset, len);
		
		fillBuffer(buf, offset, len);
		
		// Last position where a full default-size window still fits in the buffered data, e.g. end
		// 5000 with default 1000 gives 4000.
		final int lastRollPos = end - defaultBlockSize;
		
		if (lastRollPos < 0) {
			if (finer) {
				notEnoughDataCount++;
			}
			trackTime();
			return;
		}
		
		roll = rollingEnabled;
		
		try {
			while ((!closed) && (position < end)) {
				 
				// if we have an existing block to track (in sequence match), and there isn't enough data to do
				// the strong check, then return and wait for more data (finish will handle any final data)
				if (onTrackBlock != null) {
					// A tracked block must be fully buffered before its strong checksum can be
					// compared.
					if ((end - position) < onTrackBlock.blockSize) {
						if (finer) {
							notEnoughDataCount++;
						}
						trackTime();
						return;
					}
					
					final MD5Value streamChecksum = getStrongChecksum(position, onTrackBlock.blockSize);
					
					final boolean equals = 
						ByteArray.equals(onTrackBlock.strongChecksum.array(), streamChecksum.array());
					
					if (equals) {
						// NO rolling check
						roll = false;
						match = onTrackBlock;
						onTrackBlock = existingBlocks.getNextBlock();
					} else {
						// no match in stream order, stop tracking the sequence
						onTrackBlock = null;
						roll = rollingEnabled;
					}
				}
				
				if (roll) {
					
					// roll() only advances the windows by one byte, so after any jump of position
					// the windows are rebuilt here.
					if (!initialized) {
						if ((end - position) < defaultBlockSize) {
							if (finer) {
								notEnoughDataCount++;
							}
							trackTime();
							return;
						}
						
						if (singleRolling) {
							rollingEntry.initRolling(position);
						} else {
							for (int i = 0; i < rollingEntries.length; i++) {
								rollingEntries[i].initRolling(position);
							}
						}
						initialized = true;
						// The gap weak checksum is taken afresh from the rebuilt windows.
						previousDefaultBlockWeakChecksum = PREVIOUS_WEAK_NOT_SET;
					} else {
						// Stop before the default window would run past the buffered data; the
						// pending bytes wait for the next call.
						if (position >= lastRollPos) {
							if (finer) {
								notEnoughDataCount++;
							}
							trackTime();
							return;
						}
						if (singleRolling) {
							rollingEntry.roll();
						} else {
							for (int i = 0; i < rollingEntries.length; i++) {
								rollingEntries[i].roll();
							}
						}
					}
							
					/*
					 * rolling checksum check (weak/strong) using all the rolling checksum entries
					 */
					try {
						// Entries are tried largest size first and the first match wins. A
						// RepeatedJump has already moved position; match stays null, so the
						// no-match step below completes the jump and emits the gap block.
						if (!singleRolling) {
							
							for (int i = 0; i < rollingEntries.length; i++) {
								match = getMatchingBlock(rollingEntries[i]);
								
								if (match != null) {
									break;
								}
							}
							
						} else {
							match = getMatchingBlock(rollingEntry);
						}
					} catch (RepeatedJump e) { /* will handle later if match is null */ }					
				}
				
				// if we got a match, process it
				if (match != null) {
					
					// write out any previous block we were tracking
					final int gapSize = position - start;
					// Bytes before the match are new data. They stay under one default block,
					// because full runs are emitted as soon as they form.
					if (gapSize > 0) {
						assert gapSize < defaultBlockSize;
						addBlock(start, gapSize);
					}
					
					// write out the matching block
					addExistingBlock(match.blockNumber, match.blockSize);
					
					// find the next stream order match from the matched block, only if we're NOT in a
					// new file (no sequence match possible) and we don't already have one in-hand)
					if (!newFile && (onTrackBlock == null)) {
						// This first call only arms the lookup and returns null. Sequence tracking
						// begins once the following match is the old successor.
						onTrackBlock = existingBlocks.getNextBlock(match.blockNumber);
					}
					
					// adjust positions to skip forward
					position += match.blockSize;
					start = position;
					initialized = false;
					match = null;
					roll = rollingEnabled;
					
				} else { // no match
					/*
					 * increment pos, short cut the "roll" back to the start of the block if we
					 * can do so
					 */
					if (rollingEnabled) {
						position++;
					} else {
						// Without rolling, blocks are cut at fixed default-size boundaries.
						position = start + defaultBlockSize;
						
						// this check is necessary to guarantee rollPos doesn't go beyond buffer end 
						if (position > lastRollPos) {
							if (finer) {
								notEnoughDataCount++;
							}
							trackTime();
							return;
						}
					}
					
					// track 'gap' on default block
					if ((position - start) == defaultBlockSize) {
						if (previousDefaultBlockWeakChecksum != PREVIOUS_WEAK_NOT_SET) {
							// Reuse the weak checksum captured when the windows sat at start.
							addBlock(start, defaultBlockSize, previousDefaultBlockWeakChecksum);
							previousDefaultBlockWeakChecksum = PREVIOUS_WEAK_NOT_SET;
						} else {
							addBlock(start, defaultBlockSize);
						}
						start = position;
					}
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// Out-of-range indexes are rethrown with the stream state, including debugMsg.
			final String msg = "WRITE: ArrayIndexOutOfBoundsException"
				 + ": lastRollPos=" + lastRollPos 
				 + ", roll=" + roll
				 + ", match=" + match
				 + ", " + this;
			throw new DeltaBlockOutputStreamException(msg, e);
		} catch (CryptoException e) {
			// write may only throw IOException, so crypto failures are wrapped.
			IOException ioe = new IOException();
			ioe.initCause(e);
			throw ioe;
		} catch (IOException e) {
			// Rethrown unchanged so the Throwable clause below does not wrap it.
			throw e;
		} catch (Throwable e) {
			final String msg = "WRITE: Throwable"
				 + ": lastRollPos=" + lastRollPos 
				 + ", roll=" + roll
				 + ", match=" + match
				 + ", " + this;
			throw new DeltaBlockOutputStreamException(msg, e);
		}
	}
	
	
	/**
	 * Appends at end, compacting first if needed. Compaction proceeds only when the already
	 * emitted prefix alone is at least len bytes. Otherwise it throws, including for any len
	 * larger than the buffer.
	 */
	private final void fillBuffer(final byte[] buf, final int offset, final int len) {
		try {
			// compact the buffer if the bytes left to copy won't fit
			if ((b.length - end) < len) {
				// make sure that we can compact the buffer (no data we are using will be discarded)
				if (start < len) {
					throw new RuntimeException("DeltaBlockOutputStream: Internal buffer too small.  Grow?"
						+ " intBuf.len=" + b.length
						+ ", offset=" + offset
						+ ", len=" + len
						+ ", " + this);
				}
				
				// Pending bytes move to index 0, so every index into b (position, end, rollPos)
				// shifts down by start.
				System.arraycopy(b, start, b, 0, (end - start));
				
				// adjust the ends
				position -= start;
				end -= start;
				
				if (rollingEnabled) {
					// adjust rolling rollPos pointers
					if (singleRolling) {
						rollingEntry.rollPos -= start;
					} else {
						for (int i = 0; i < rollingEntries.length; i++) {
							rollingEntries[i].rollPos -= start;
						}
					}
				}
				
				start = 0;

				// track buffer compactions
				compactCount++;
			}
			
			System.arraycopy(buf, offset, b, end, len);
			end += len;
		} catch (ArrayIndexOutOfBoundsException e) {
			final String msg = "FILL BUFFER: ArrayIndexOutOfBoundsException:"
				+ " intBuf.len=" + b.length
				+ ", offset=" + offset
				+ ", len=" + len
				+ ", " + this;
			throw new DeltaBlockOutputStreamException(msg, e);
		}
	}
	
	
	/**
	 * Emits what is still pending: full default-size blocks, then the tail. Example: default 1000
	 * with 2500 pending gives two 1000-byte blocks and a 500-byte tail.
	 */
	public final DeltaBlockResult finish() throws IOException, CryptoException {
		long remaining = end - start;
		try {
			if (remaining > 0) {
				int offset = start;
				long numBlocks = remaining / defaultBlockSize;
				int extraBytes = (int) (remaining % defaultBlockSize);
				for (int i = 0; i < numBlocks; i++) {
					addBlock(offset, defaultBlockSize);
					offset += defaultBlockSize;
				}
				
				/*
				 * for the last remaining bytes, look for a match among the smaller block sizes
				 * before writing them out as a block.
				 */
				if (extraBytes > 0) {
					// The tail may begin with an old block of a smaller size. Index 0 holds the
					// default size and is skipped; the rest are tried largest first, with only the
					// window at the tail's start.
					if (rollingEnabled && !singleRolling && (rollingEntries != null) && (rollingEntries.length > 1)) {
						try {
							for (int i = 1; i < rollingEntries.length; i++) {
								RollingEntry re = rollingEntries[i];
								if (extraBytes >= re.blockSize) {
									re.initRolling(offset);
									position = offset;
									// look for a non-default block match in the remaining data
									ExistingBlocks.ExistingBlock match = getMatchingBlock(rollingEntries[i]);
									if (match != null) {
										// Example: a 500-byte tail matching a 400-byte block
										// yields that block plus a 100-byte new block.
										addExistingBlock(match.blockNumber, match.blockSize);
										offset += match.blockSize;
										extraBytes -= match.blockSize;
										assert offset <= end;
										assert extraBytes >= 0;
										break;
									}
								}
							}
						} catch (RepeatedJump e) { /* ignore */ }
					}
					
					if (extraBytes > 0) {
						// write the remaining bytes out as a block
						addBlock(offset, extraBytes);
					}
				}
			}
			
			return new DeltaBlockResult(blockNumbers, new MD5Value(fileMd5.getValue()));
		} catch (ArrayIndexOutOfBoundsException e) {
			final String msg = "WRITE: ArrayIndexOutOfBoundsException: remaining=" + remaining + ", " + this;
			throw new DeltaBlockOutputStreamException(msg, e);
		}
	}
	
	
	/**
	 * Use the supplied rollingEntry to get a possible match from the manifest.  Returns null if
	 * no matching block is found.
	 */
	private final ExistingBlocks.ExistingBlock getMatchingBlock(final RollingEntry entry) 
		throws RepeatedJump, IOException {
		
		final int weakChecksum = entry.checksum.getValue();
		// Keep only the first default-size weak value since rolling restarted; that window begins
		// at start.
		if (entry.isDefaultBlockSize && previousDefaultBlockWeakChecksum == PREVIOUS_WEAK_NOT_SET) {
			// use this for future 'gap' blocks
			previousDefaultBlockWeakChecksum = weakChecksum;
		}
		
		// The weak index is a cheap prefilter; the strong checksum is computed only on a hit.
		if (weakIndex.containsWeak(weakChecksum)) {
			try {
				final MD5Value strongChecksum = getStrongChecksum(position, entry.blockSize);
				final long blockNumber = blockLookupCache.getMatchingBlock(weakChecksum, strongChecksum, entry.blockSize);
				// A weak hit without a strong match is checked for repetition, which may jump
				// position.
				if (blockNumber <= -1L) {
					if (rollingEnabled) {
						repeatedWeakCheck(entry, weakChecksum);
					}
					return null;
				} else {
					final ExistingBlocks.ExistingBlock match = 
						new ExistingBlocks.ExistingBlock(blockNumber, entry.blockSize, strongChecksum);
					return match;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				debugMsg = "GET MATCHING BLOCK: ArrayIndexOutOfBoundsException:"
					+ " weakChecksum=" + weakChecksum
					+ ", entry=" + entry;
				throw e;
			}
		} else {
			return null;
		}
	}
	
	
	/*
	 * if we see a repeated weak check, then we're not going to find a match, so we
	 * will keep looking at the same block, over and over...this just cuts that off, 
	 * solving a potential infinite loop
	 */
	private final void repeatedWeakCheck(final RollingEntry entry, final int weakChecksum) throws RepeatedJump {
		// Two failed lookups in a row with the same weak value on this entry, such as a long run
		// of one byte value, end the search. Position goes to one before the end of the default
		// block, and the caller's increment completes the jump.
		if (weakChecksum == entry.lastRollingWeakChecksum) {
			if (finer) {
				log.finer("Jumping the position due to repeated weak checksums - position=" 
					+ position + ", start="
					+ start + ", " + this);
			}
			// jump to the end of the default block
			position = start + defaultBlockSize - 1;
			initialized = false;
			// we'll let the caller handle incrementing pos
			throw new RepeatedJump();
		}
		entry.lastRollingWeakChecksum = weakChecksum; 
	}
	
	
	/**
	 * Looks up existing content first, so aligned or gap data still reuses known blocks.
	 */
	private final void addBlock(final int offset, final int blockSize) throws IOException, CryptoException {
		final int weakChecksum = RollingChecksum.calculate(b, offset, blockSize);
		addBlock(offset, blockSize, weakChecksum);
	}
	
	
	private final void addBlock(final int offset, final int blockSize, final int weakChecksum) throws IOException, 
		CryptoException {
		
		final MD5Value strongChecksum = getStrongChecksum(offset, blockSize);
		
		final long existingBlockNum = blockLookupCache.getMatchingBlock(weakChecksum, strongChecksum, blockSize);
		// A result of -1 means the block is new. It is cached so a repeat later in the stream
		// reuses it.
		if (existingBlockNum == -1L) {
			// Time is recorded before the handler and restarted after it, so handler work is not
			// counted in the delta duration.
			trackTimeAndBytes(blockSize);
			context.check();
			
			final SourceBlock block = new SourceBlock(blockSize, weakChecksum, strongChecksum);
			final long blockNumber = blockHandler.handleNewBlock(context, b, offset, block);
			blockNumbers.add(blockNumber);
			blockLookupCache.addToCache(blockNumber, blockSize, weakChecksum, strongChecksum);
			
			startTime = System.currentTimeMillis();
		} else {
			addExistingBlock(existingBlockNum, blockSize);
		}
	}
	
	
	private final void addExistingBlock(final long blockNumber, final int blockSize) throws IOException {
		trackTimeAndBytes(blockSize);
		context.check();
		
		blockHandler.handleExistingBlock(context, blockNumber, blockSize);
		blockNumbers.add(blockNumber);
		
		startTime = System.currentTimeMillis();
	}
	
	
	/**
	 * Reuses one digest, re-initialised on each call.
	 */
	private final MD5Value getStrongChecksum(final int offset, final int len) {
		blockMd5.init();
		blockMd5.update(b, offset, len);
		return new MD5Value(blockMd5.getValue());
	}
	
	
	private final class RollingEntry {
		final byte[] buf;
		final int blockSize;
		final boolean isDefaultBlockSize;
		final RollingChecksum checksum;
		int rollPos;
		/**
		 * Sentinel so the first lookup on an entry is not taken as a repeat.
		 */
		int lastRollingWeakChecksum = Integer.MIN_VALUE;
		
		RollingEntry(final byte[] buf, final int blockSize, final RollingChecksum checksum,
			final boolean isDefaultBlockSize) {
			this.buf = buf;
			this.blockSize = blockSize;
			this.checksum = checksum;
			this.isDefaultBlockSize = isDefaultBlockSize;
		}
		
		final void initRolling(final int position) {
			try {
				checksum.init(buf, position, blockSize);
				// rollPos is the last byte of the window; roll() adds the next byte, moving the
				// window by one.
				rollPos = position + (blockSize - 1);
			} catch (ArrayIndexOutOfBoundsException e) {
				debugMsg = "INIT ROLLING: ArrayIndexOutOfBoundsException: position=" + position + ", " + this;
				throw e;
			}
		}
		
		final void roll() {
			try {
				rollPos++;
				checksum.roll(buf[rollPos]);
			} catch (ArrayIndexOutOfBoundsException e) {
				debugMsg = "ROLL: ArrayIndexOutOfBoundsException: " + this;
				throw e;
			}
		}
		
		public String toString() {
			final StringBuilder b = new StringBuilder();
			b.append("RollingEntry[");
			b.append("blockSize = ").append(blockSize);
			b.append(", rollPos = ").append(rollPos);
			b.append(", lastRollingWeakChecksum = ").append(lastRollingWeakChecksum);
			b.append("]");
			return(b.toString());
		}
	}
	
	
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("DeltaBlockOutputStream[");
		sb.append("defaultBlockSize = ").append(defaultBlockSize);
		sb.append(", closed = ").append(closed);
		sb.append(", position = ").append(position);
		sb.append(", start = ").append(start);
		sb.append(", end = ").append(end);
		sb.append(", initialized = ").append(initialized);
		if (rollingEntry != null) {
			sb.append(", rollingEntry = ").append(rollingEntry);
		} else if (rollingEntries != null) {
			sb.append(", rollingEntries = ").append(Arrays.asList(rollingEntries));
		}
		sb.append(", onTrackBlock = ").append(onTrackBlock);
		sb.append(", rollingEnabled = ").append(rollingEnabled);
		sb.append(", newFile = ").append(newFile);
		sb.append(", deltaDuration = ").append(deltaDuration);
		if (debugMsg != null) { sb.append(", DEBUG: debugMsg = ").append(debugMsg); }
		sb.append("]");
		return(sb.toString());
	}


	/**
	 * Signals that the position jumped ahead because of repeated weak checksums.
	 */
	private static final class RepeatedJump extends Exception {
		private static final long serialVersionUID = -3266425734325857056L;
	}
	
	
	public static final class DeltaBlockOutputStreamException extends RuntimeException {
		private static final long serialVersionUID = -1202343745551325582L;


		public DeltaBlockOutputStreamException(final String message) {
			super(message);
		}

		
		public DeltaBlockOutputStreamException(final String message, final Throwable cause) {
			super(message, cause);
		}
	}
}
