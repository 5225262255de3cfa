/*
 * Runs symmetric ciphers through OpenSSL's EVP interface via JNA, keeping one native context for
 * encryption and one for decryption, each built and checked in the constructor. The public encrypt
 * and decrypt overloads wrap arrays or buffers as ByteBuffers and hand them to the subclass's
 * doEncrypt or doDecrypt. doCrypt is the shared routine that streams input through a given context
 * in chunks under a lock on that context, then finalizes it. Any failed native call goes through
 * resetAndThrowCryptoException, which cleans and reinitializes the context before throwing so the
 * next call starts from a usable state.
 */
package com.renrilin.jna.openssl;

import com.renrilin.crypto.CipherPair;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Objects;

/**
 * Subclasses supply the cipher, IV length, block size, output-size rules and the
 * doEncrypt/doDecrypt hooks; the key length comes from the constructor.
 */
public abstract class OpenSSLCipherPair implements ICipherPair {

  /**
   * Key as returned by CipherPair.getSizedKey for this cipher's bit length; handed to
   * EVP_CipherInit_ex on every full context reset.
   */
  protected final byte[] key;

  /**
   * When false, each context initialization turns off OpenSSL's block padding, so the total input
   * must then be a whole number of blocks for the final step to succeed.
   */
  protected final boolean usePadding;
  
  /**
   * Byte count the context is told to use, and the value validateCipherContext expects the context
   * to report back.
   */
  protected final int keySizeInBytes;

  /**
   * Native contexts owned by this object; released in finalize and rebuilt in place after a failed
   * operation.
   */
  protected OpenSSLCryptoLib.EVP_CIPHER_CTX encCipher;
  protected OpenSSLCryptoLib.EVP_CIPHER_CTX decCipher;

  /**
   * 16384 bytes, the largest chunk doCrypt feeds to one EVP_CipherUpdate call when given these
   * scratch arrays.
   */
  protected static final int TEMP_BUFFER_LENGTH = 16 * 1024;

  // ThreadLocal is not required here, because the encrypt and decrypt methods
  // of this class are synchronized on their respective cipher contexts.
  protected final byte[] encryptInputBuffer = new byte[TEMP_BUFFER_LENGTH];
  /**
   * Output scratch is 16 bytes longer than input scratch because one update can emit up to a block
   * more than it consumed, for block sizes up to 16 bytes.
   */
  protected final byte[] encryptOutputBuffer = new byte[TEMP_BUFFER_LENGTH + 16];
  protected final byte[] decryptInputBuffer = new byte[TEMP_BUFFER_LENGTH];
  protected final byte[] decryptOutputBuffer = new byte[TEMP_BUFFER_LENGTH + 16];

  protected OpenSSLCipherPair(byte[] keyBytes, boolean usePadding, int keySizeInBytes) throws CryptoException {
    // Checked first because getKeySizeInBits, used a few lines below, is derived from this value.
    if(keySizeInBytes < 1) {
      throw new RuntimeException("Invalid key size=" + keySizeInBytes);
    }

    // Must be set before getSizedKey is called, since getKeySizeInBits reads it; 32 bytes gives
    // 256 bits.
    this.keySizeInBytes = keySizeInBytes;

    key = CipherPair.getSizedKey(Objects.requireNonNull(keyBytes), getKeySizeInBits(), true);
    this.usePadding = usePadding;

    encCipher = new OpenSSLCryptoLib.EVP_CIPHER_CTX();
    // With auto-synch off, JNA does not copy Java fields to and from native memory around each
    // call, so the single write() pushes the zeroed struct once and afterwards only OpenSSL
    // changes its contents.
    encCipher.setAutoSynch(false);
    encCipher.write();
    // Init, then a full reset that sets cipher, key length, key and direction, then a check
    // against the subclass's values; a mismatch cleans the context and throws, so no half-built
    // pair is returned.
    OpenSSLCryptoLib.EVP_CIPHER_CTX_init(encCipher);
    initializeContext(encCipher, null, OpenSSLCryptoLib.ACTION.ENCRYPT, true);
    validateCipherContext(encCipher);

    // Same sequence for the decrypting context, differing only in the ACTION passed.
    decCipher = new OpenSSLCryptoLib.EVP_CIPHER_CTX();
    decCipher.setAutoSynch(false);
    decCipher.write();
    OpenSSLCryptoLib.EVP_CIPHER_CTX_init(decCipher);
    initializeContext(decCipher, null, OpenSSLCryptoLib.ACTION.DECRYPT, true);
    validateCipherContext(decCipher);
  }

  /**
   * Releases each context's native cipher data; the null checks cover a constructor that threw
   * before both contexts existed.
   */
  @Override
  protected void finalize() throws Throwable {
    try {
      if(encCipher != null) {
        OpenSSLCryptoLib.EVP_CIPHER_CTX_cleanup(encCipher);
      }
      if(decCipher != null) {
        OpenSSLCryptoLib.EVP_CIPHER_CTX_cleanup(decCipher);
      }
    } finally {
      super.finalize();
    }
  }

  @Override
  public abstract int getEncryptOutputSize(int inputLength);

  @Override
  public abstract int getDecryptOutputSize(int inputLength);

  @Override
  public int getKeySizeInBits() {
    // Derived from the constructor's byte count, e.g. 16 bytes gives 128 bits.
    return getKeyLength() * 8;
  }

  @Override
  public byte[] encrypt(byte[] data) throws CryptoException {
    Preconditions.checkNotNull(data);
    return encrypt(data, 0, data.length);
  }

  @Override
  public byte[] encrypt(byte[] input, int inputOffset, int inputLength) throws CryptoException {
    Preconditions.checkNotNull(input);
    // Sized by the subclass's worst-case estimate and returned at that full length.
    byte[] output = new byte[getEncryptOutputSize(inputLength)];
    encrypt(input, inputOffset, inputLength, output, 0);
    return output;
  }

  @Override
  public int encrypt(byte[] input, int inputOffset, int inputLength, byte[] output,
      int outputOffset) throws CryptoException {
    Preconditions.checkNotNull(input);
    Preconditions.checkNotNull(output);

    ByteBuffer inputBuffer;
    ByteBuffer outputBuffer;
    try {
      // ByteBuffer.wrap rejects offsets or lengths outside the array with
      // IndexOutOfBoundsException, rethrown as a CryptoException listing every argument; the
      // output view runs from outputOffset to the array's end.
      inputBuffer = ByteBuffer.wrap(input, inputOffset, inputLength);
      outputBuffer = ByteBuffer.wrap(output, outputOffset, output.length - outputOffset);
    } catch(Exception e) {
      throw new CryptoException("Buffer parameters invalid. "
          + "input.length=" + input.length + " "
          + "inputOffset=" + inputOffset + " "
          + "inputLength=" + inputLength + " "
          + "output.length=" + output.length + " "
          + "outputOffset=" + outputOffset, e);
    }

    // Number of bytes placed at outputOffset, as reported by doEncrypt.
    int ouputBufferLength = doEncrypt(inputBuffer, inputLength, outputBuffer);

    return ouputBufferLength;
  }

  @Override
  public int encrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
    Preconditions.checkNotNull(input);
    Preconditions.checkNotNull(output);

    // Consumes the bytes between input's position and limit.
    return doEncrypt(input, input.remaining(), output);
  }

  @Override
  public byte[] decrypt(byte[] input) throws CryptoException {
    Preconditions.checkNotNull(input);
    return decrypt(input, 0, input.length);
  }

  @Override
  public byte[] decrypt(byte[] input, int inputOffset, int inputLength) throws CryptoException {
    Preconditions.checkNotNull(input);

    ByteBuffer inputBuffer;
    ByteBuffer outputBuffer;
    try {
      inputBuffer = ByteBuffer.wrap(input, inputOffset, inputLength);
      // Unfortunately, the caller wants the decrypted data in a byte array.
      // Create a ByteBuffer with a byte array backing-store and
      // pass it to doDecrypt, which will return the number of bytes
      // written into the backing-store.
      outputBuffer = ByteBuffer.allocate(getDecryptOutputSize(inputLength));
    } catch(Exception e) {
      throw new CryptoException("Buffer parameters invalid. "
          + "input.length=" + input.length + " "
          + "inputOffset=" + inputOffset + " "
          + "inputLength=" + inputLength, e);
    }

    // numBytes can be smaller than the allocated estimate, for example when padding is removed, so
    // only that prefix is copied out.
    int numBytes = doDecrypt(inputBuffer, inputLength, outputBuffer);

    // The decrypted bytes begin at index 0 of this freshly allocated buffer, so reading starts
    // there.
    outputBuffer.position(0);
    byte[] outputArray = new byte[numBytes];
    outputBuffer.get(outputArray);

    return outputArray;
  }

  @Override
  public int decrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
    Preconditions.checkNotNull(input);
    Preconditions.checkNotNull(output);

    // The output position is restored afterwards, so the plaintext lies from the caller's original
    // position for numBytesWritten bytes and the caller must advance the position itself.
    int originalOutputPosition = output.position();
    int numBytesWritten = doDecrypt(input, input.remaining(), output);
    output.position(originalOutputPosition);

    return numBytesWritten;
  }

  /**
   * Subclass hooks that receive the wrapped buffers and the byte count to process and return the
   * number of bytes written.
   */
  protected abstract int doEncrypt(ByteBuffer input, int inputLength, ByteBuffer output) throws CryptoException;
  protected abstract int doDecrypt(ByteBuffer input, int inputLength, ByteBuffer output) throws CryptoException;

  /**
   * @param tempInputBuffer Must be synchronized on ctx, in the caller.
   * @param tempOutputBuffer Must be synchronized on ctx, in the caller.
   */
  protected int doCrypt(OpenSSLCryptoLib.EVP_CIPHER_CTX ctx, ByteBuffer origInput, int inputLength, ByteBuffer output,
      byte[] tempInputBuffer, byte[] tempOutputBuffer) throws CryptoException {
    if(ctx == null) {
      throw new CryptoException("ctx is null");
    }

    // The lock serializes every user of this context and of the scratch arrays paired with it,
    // since both carry state between the update and final calls.
    synchronized(ctx) {
      // Reads go through a read-only duplicate with its own position, so the caller's input buffer
      // position is left unchanged.
      ByteBuffer input = origInput.asReadOnlyBuffer();
      int originalInputPosition = input.position();

      // One-int buffer that OpenSSL fills with the byte count of each update or final call.
      IntBuffer outputLength = IntBuffer.allocate(1);
      int result = 0;

      int inputBufferOffset = 0;
      int bytesWritten = 0;
      int bytesToRead = 0;
      while(inputBufferOffset < inputLength) {
        // Chunking example: inputLength 40000 with a 16384-byte scratch gives reads of 16384,
        // 16384 and 7232.
        bytesToRead = Math.min(inputLength - inputBufferOffset, tempInputBuffer.length);

        input.get(tempInputBuffer, 0, bytesToRead);

        inputBufferOffset += bytesToRead;

        result = OpenSSLCryptoLib.EVP_CipherUpdate(ctx, tempOutputBuffer, outputLength, tempInputBuffer, bytesToRead);
        // result == RESULT.FAILURE indicates an error.
        if(result != OpenSSLCryptoLib.RESULT.SUCCESS) {
          resetAndThrowCryptoException(ctx, "Crypto update operation failed.");
        }

        // An update that yields no bytes ends the loop; EVP_CipherFinal_ex below then emits
        // whatever the context still holds.
        if(outputLength.get(0) < 1) {
          break;
        }

        bytesWritten += outputLength.get(0);
        output.put(tempOutputBuffer, 0, outputLength.get(0));
      }

      input.position(originalInputPosition);

      // Flushes the buffered partial block, adding padding when encrypting or checking and
      // removing it when decrypting, if padding is on.
      result = OpenSSLCryptoLib.EVP_CipherFinal_ex(ctx, tempOutputBuffer, outputLength);
      if(result != OpenSSLCryptoLib.RESULT.SUCCESS) {
        resetAndThrowCryptoException(ctx, "Crypto finalize operation failed.");
      }

      bytesWritten += outputLength.get(0);
      output.put(tempOutputBuffer, 0, outputLength.get(0));

      // Sum of all update outputs plus the final output.
      return bytesWritten;
    }// end synchronized (ctx)
  }

  /**
   * Compares IV length, key length and block size in that order; only the first mismatch is
   * reported.
   */
  protected void validateCipherContext(OpenSSLCryptoLib.EVP_CIPHER_CTX ctx) throws CryptoException {
    if(getIVLength() != OpenSSLCryptoLib.EVP_CIPHER_CTX_iv_length(ctx)) {
      resetAndThrowCryptoException(ctx, "Invalid IV length. Expected=" + getIVLength()
          + " Actual=" + OpenSSLCryptoLib.EVP_CIPHER_CTX_iv_length(ctx));
    } else if(getKeyLength() != OpenSSLCryptoLib.EVP_CIPHER_CTX_key_length(ctx)) {
      resetAndThrowCryptoException(ctx, "Invalid key length. Expected=" + getKeyLength()
          + " Actual=" + OpenSSLCryptoLib.EVP_CIPHER_CTX_key_length(ctx));
    } else if(getBlockSize() != OpenSSLCryptoLib.EVP_CIPHER_CTX_block_size(ctx)) {
      resetAndThrowCryptoException(ctx, "Invalid block size. Expected=" + getBlockSize()
          + " Actual=" + OpenSSLCryptoLib.EVP_CIPHER_CTX_block_size(ctx));
    }
  }

  /**
   * Cleans the context and fully reinitializes it, keeping its direction through NO_CHANGE, before
   * throwing, so the pair stays usable after an error.
   */
  protected void resetAndThrowCryptoException(OpenSSLCryptoLib.EVP_CIPHER_CTX ctx, String msg) throws CryptoException {
    if(ctx != null) {
      OpenSSLCryptoLib.EVP_CIPHER_CTX_cleanup(ctx);
      initializeContext(ctx, null, OpenSSLCryptoLib.ACTION.NO_CHANGE, true);
    }

    throw new CryptoException(msg);
  }

  /**
   * Must be synchronized in the caller.
   * @param cryptoAction OpenSSLCryptoLib.ACTION.NO_CHANGE if the caller does not know.
   */
  protected void initializeContext(OpenSSLCryptoLib.EVP_CIPHER_CTX ctx, byte[] iv,
      int cryptoAction, boolean fullReset) throws CryptoException {

    int result;

    // A full reset rebinds cipher, key length and key; otherwise only the IV step below runs,
    // keeping key and direction.
    if(fullReset) {
      // The cipher is set with no key first so the key length can be changed before the key is
      // applied.
      result = OpenSSLCryptoLib.EVP_CipherInit_ex(ctx, getCipher(), null, null, null, cryptoAction);
      if(result != OpenSSLCryptoLib.RESULT.SUCCESS) {
        resetAndThrowCryptoException(ctx, "Failed to reinitialize cipher context.");
      }

      // The key length is set after the cipher has been set on the context.
      result = OpenSSLCryptoLib.EVP_CIPHER_CTX_set_key_length(ctx, getKeyLength());
      if(result != OpenSSLCryptoLib.RESULT.SUCCESS) {
        resetAndThrowCryptoException(ctx, "Failed to set keyLength=" + getKeyLength());
      }

      // Set the key and IV
      result = OpenSSLCryptoLib.EVP_CipherInit_ex(ctx, null, null, key, iv, cryptoAction);
      if(result != OpenSSLCryptoLib.RESULT.SUCCESS) {
        resetAndThrowCryptoException(ctx, "Failed to reinitialize cipher context.");
      }
    }

    // Runs for both reset kinds; ACTION.NO_CHANGE keeps the direction chosen earlier.
    result = OpenSSLCryptoLib.EVP_CipherInit_ex(ctx, null, null, null, iv, OpenSSLCryptoLib.ACTION.NO_CHANGE);
    if(result != OpenSSLCryptoLib.RESULT.SUCCESS) {
      resetAndThrowCryptoException(ctx, "Failed to reinitialize cipher context.");
    }

    // Only the disabling case calls into OpenSSL, since a freshly initialized context pads by
    // default.
    if(!usePadding) {
      result = OpenSSLCryptoLib.EVP_CIPHER_CTX_set_padding(ctx,
          usePadding ? OpenSSLCryptoLib.PADDING.ENABLE : OpenSSLCryptoLib.PADDING.DISABLE);
      if(result != OpenSSLCryptoLib.RESULT.SUCCESS) {
        resetAndThrowCryptoException(ctx, "Failed to " + (usePadding ? "enable" : "disable") + " padding on cipher context");
      }
    }
  }

  protected abstract OpenSSLCryptoLib.EVP_CIPHER getCipher();

  /**
   * Key length in bytes, as passed to the constructor.
   */
  private int getKeyLength() {
    return keySizeInBytes;
  }

  /**
   * Expected values that validateCipherContext checks against the native context.
   */
  protected abstract int getIVLength();

  protected abstract int getBlockSize();
}
