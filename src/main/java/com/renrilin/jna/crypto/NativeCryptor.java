package com.renrilin.jna.crypto;

import com.renrilin.crypto.ICipherPair;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.nio.ByteBuffer;

import javax.annotation.concurrent.GuardedBy;

public abstract class NativeCryptor implements ICipherPair {

	private static Logger log = LoggerFactory.getLogger(NativeCryptor.class);

	/**
	 * The size for the temporary input and output buffers used for encrypting and decrypting data. It another buffer size
	 * is needed the temporary ones may not be used.
	 */
	protected static final int TEMP_BUFFER_LENGTH = 1024 * 2048 + 32;

	/**
	 * The temporary direct input buffer used for storing data from the java array.
	 */
	@GuardedBy("this.getCryptor()")
	protected ByteBuffer inputByteBuffer = ByteBuffer.allocateDirect(TEMP_BUFFER_LENGTH);

	/**
	 * The temporary direct output buffer used for storing data returned from the native functions.
	 */
	@GuardedBy("this.getCryptor()")
	protected ByteBuffer outputByteBuffer = ByteBuffer.allocateDirect(TEMP_BUFFER_LENGTH);

	/**
	 * <p>
	 * Gets a buffer large enough to hold the input data.
	 * </p>
	 * <p>
	 * If the size of the data is greater than the {@link #TEMP_BUFFER_LENGTH} it returns a newly allocated buffer.
	 * </p>
	 * <p>
	 * If the buffer is large enough it clears the temporary input buffer and returns that.
	 * </p>
	 * 
	 * @param input the input byte array
	 * @param inputOffset the offset from which to start reading the byte array
	 * @param inputLength the length to read
	 * @return the buffer used to hold the flipped bytes
	 */
	protected ByteBuffer getTempInputBuffer(byte input[], int inputOffset, int inputLength) {
		ByteBuffer buffer;

		// Only larger inputs get a fresh direct buffer, allocated on every such call.
		if (inputLength > TEMP_BUFFER_LENGTH) {
			log.warn(
					"Encrypting a very large piece of data (over 2mb) in one crypto action. This is not the advised use of this crypto action. buffer_length={}",
					inputLength);
			buffer = ByteBuffer.allocateDirect(inputLength);
		} else {
			// clear() sets the position to 0 and the limit to the capacity, so the copy below
			// starts at byte 0.
			inputByteBuffer.clear();
			buffer = inputByteBuffer;
		}

		// put throws IndexOutOfBoundsException if the offset and length don't fit the array,
		// including a negative length.
		buffer.put(input, inputOffset, inputLength);
		// position(0) rewinds but, unlike flip(), leaves the limit alone. A returned temp buffer
		// therefore reports remaining() as its full capacity, so readers must use inputLength.
		buffer.position(0);

		return buffer;
	}

	/**
	 * <p>
	 * Gets a buffer large enough to hold the results of the encryption or decryption.
	 * </p>
	 * <p>
	 * If the size requested is greater than the {@link #TEMP_BUFFER_LENGTH} it returns a newly allocated buffer.
	 * </p>
	 * <p>
	 * If the buffer is large enough it clears the temporary output buffer and returns that.
	 * </p>
	 * 
	 * @param length the size of the buffer needed
	 * @return the buffer used to hold the flipped bytes
	 */
	protected ByteBuffer getTempOutputBuffer(int length) {
		ByteBuffer buffer;

		// A returned temp buffer has position 0 and limit equal to its capacity, not to length.
		if (length > TEMP_BUFFER_LENGTH) {
			log.warn(
					"An output buffer over the standard max size (2mb) has been requested. This is not the advised use of this crypto action. buffer_length={}",
					length);
			buffer = ByteBuffer.allocateDirect(length);
		} else {
			outputByteBuffer.clear();
			buffer = outputByteBuffer;
		}

		return buffer;
	}
}
