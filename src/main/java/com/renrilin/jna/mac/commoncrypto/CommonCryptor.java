/*
 * Implements byte-array and ByteBuffer encryption and decryption over a native cryptor handle that
 * each subclass supplies through getCryptor. Each public entry point funnels into a private
 * encrypt or decrypt. That method checks bounds and sizes the result with the subclass's
 * output-size methods. While holding the handle's lock, it copies input into inherited temporary
 * buffers, calls the native routine and copies the produced bytes back. The array forms trim the
 * result to the byte count; the ByteBuffer forms require array-backed buffers and advance output
 * by that count. finalize releases the native handle.
 */
package com.renrilin.jna.mac.commoncrypto;

import com.renrilin.crypto.CryptoException;
import com.renrilin.jna.crypto.NativeCryptor;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

public abstract class CommonCryptor extends NativeCryptor {

    protected abstract Pointer getCryptor();

    @Override
    public void finalize() {
        CommonCryptoLibrary.c42_cryptor_free(getCryptor());
    }

    @Override
    public byte[] encrypt(byte[] data) throws CryptoException {
        return encrypt(data, 0, data.length);
    }

    @Override
    public byte[] encrypt(byte[] input, int inputOffset, int inputLen) throws CryptoException {
        // The buffer is sized for the worst case, then copied to a smaller array if fewer bytes
        // come back.
        int outputLength = getEncryptOutputSize(inputLen);
        byte[] output = new byte[outputLength];

        int bytesWritten = encrypt(input, inputOffset, inputLen, output, 0);

        if (bytesWritten == output.length) {
            return output;
        }

        byte[] resizedOutput = new byte[bytesWritten];

        System.arraycopy(output, 0, resizedOutput, 0, bytesWritten);

        return resizedOutput;
    }

    @Override
    public int encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CryptoException {
        // The bound is the full array length, so the private method effectively limits output to
        // output.length - outputOffset.
        return encrypt(input, inputOffset, inputLen, output, outputOffset, output.length);
    }

    private int encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset, int outputLen)
        throws CryptoException {
        // Rejects a range that runs past the array end: offset 10 with length 8 on a 16-byte
        // array.
        if (inputLen + inputOffset > input.length) {
            throw new CryptoException("Buffer parameters invalid");
        }

        int encryptedOutputSize = getEncryptOutputSize(inputLen);
        // The room is the smaller of the caller's length and the space after outputOffset:
        // outputLen 100 with a 64-byte array at offset 16 gives 48.
        int remainingOutputBufferSize = Math.min(outputLen, output.length - outputOffset);
        if (remainingOutputBufferSize >= encryptedOutputSize) {
            // Locking on the handle serializes native calls on one cryptor and the
            // temporary-buffer use around them among threads sharing this object.
            synchronized (getCryptor()) {
                ByteBuffer tempInputBuffer = getTempInputBuffer(input, inputOffset, inputLen);
                ByteBuffer tempOutputBuffer = getTempOutputBuffer(encryptedOutputSize);

                int numBytesWritten = CommonCryptoLibrary.c42_cryptor_encrypt(getCryptor(), tempInputBuffer, 0, inputLen, tempOutputBuffer, 0, remainingOutputBufferSize);

                if (numBytesWritten == CommonCryptoLibrary.COMMON_CRYPTO_ERROR) {
                    throw new CryptoException("Error encrypting data");
                }

                // Copies only the bytes the native call produced into the caller's array, starting
                // at outputOffset.
                tempOutputBuffer.get(output, outputOffset, numBytesWritten);

                return numBytesWritten;
            }
        } else {
            throw new CryptoException("Remaining size of the output buffer is too small");
        }
    }

    @Override
    public int encrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
        // Adding arrayOffset maps positions of sliced or wrapped buffers onto their backing
        // arrays. The input position is not moved.
        int bytesWritten = encrypt(input.array(), input.position() + input.arrayOffset(), input.remaining(), output.array(),
            output.position() + output.arrayOffset(), output.remaining());
        // Advances output past the ciphertext just written.
        output.position(output.position() + bytesWritten);
        return bytesWritten;
    }

    @Override
    public byte[] decrypt(byte[] encData) throws CryptoException {
        return decrypt(encData, 0, encData.length);
    }

    @Override
    public byte[] decrypt(byte[] input, int inputOffset, int inputLen) throws CryptoException {
        // METHOD PRE CONDITIONS
        if (inputLen % getBlockSizeInBytes() != 0) {
            // Ciphertext must be whole blocks: 20 bytes with a 16-byte block is rejected here.
            throw new CryptoException("inputLen=" + inputLen + " is not an even block multiple (" + getBlockSizeInBytes() + " bytes).");
        }

        byte[] output = new byte[getDecryptOutputSize(inputLen)];

        int bytesWritten = decrypt(input, inputOffset, inputLen, output, 0, output.length);

        // An empty plaintext is treated as failure, just like the native error value.
        if (bytesWritten == -1 || bytesWritten < 1) {
            throw new CryptoException("Crypto operation failed.");
        }

        if (bytesWritten == output.length) {
            return output;
        }

        byte[] resizedOutput = new byte[bytesWritten];

        System.arraycopy(output, 0, resizedOutput, 0, bytesWritten);

        return resizedOutput;
    }

    private int decrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset, int outputLen)
        throws CryptoException {
        if (inputLen + inputOffset > input.length) {
            throw new CryptoException("Buffer parameters invalid");
        }

        int decryptOutputSize = getDecryptOutputSize(inputLen);
        // The bound here is the outputLen argument alone; encrypt also bounds it by
        // output.length - outputOffset.
        if (outputLen >= decryptOutputSize) {
            // Holds the handle's lock for the same reason as encrypt: one native call at a time
            // per cryptor.
            synchronized (getCryptor()) {
                ByteBuffer tempInputBuffer = getTempInputBuffer(input, inputOffset, inputLen);
                ByteBuffer tempOutputBuffer = getTempOutputBuffer(decryptOutputSize);

                int numBytesWritten = CommonCryptoLibrary.c42_cryptor_decrypt(getCryptor(), tempInputBuffer, 0, inputLen, tempOutputBuffer, 0, outputLen);

                if (numBytesWritten == CommonCryptoLibrary.COMMON_CRYPTO_ERROR) {
                    throw new CryptoException("Error decrypting data");
                }

                // Copies only the produced plaintext bytes into the caller's array at
                // outputOffset.
                tempOutputBuffer.get(output, outputOffset, numBytesWritten);

                return numBytesWritten;
            }
        } else {
            throw new CryptoException("Remaining size of the output buffer is too small");
        }
    }

    @Override
    public int decrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {

        // Saving the start lets output end just past the plaintext. AES256RandomIVCommonCrypto and
        // Blowfish448CommonCrypto override this to adjust positions further.
        int originalOutputPosition = output.position();

        int bytesWritten = decrypt(input.array(), input.position() + input.arrayOffset(), input.remaining(), output.array(),
            output.position() + output.arrayOffset(), output.remaining());

        output.position(originalOutputPosition + bytesWritten);

        return bytesWritten;
    }

    public abstract int getBlockSizeInBytes();

    @Override
    public int getKeySizeInBits() {
        // Queries the native cryptor, so a subclass need not hardcode its key size.
        // AES128CommonCrypto overrides this with 128.
        return CommonCryptoLibrary.c42_cryptor_get_key_size_in_bits(getCryptor());
    }
}
