package com.renrilin.jna.win.crypto;

import com.renrilin.crypto.CryptoException;
import com.renrilin.jna.crypto.NativeCryptor;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import java.nio.ByteBuffer;

/**
 * Generic crypto cryptor
 */
public abstract class CryptoCryptor extends NativeCryptor {
    private static Logger log = LoggerFactory.getLogger(CryptoCryptor.class);
    /**
     * The native calls return 0 on success; any other value is an error code.
     */
    private static WinDef.DWORD STATUS_SUCCESSFUL = new WinDef.DWORD(0);

    /**
     * This is also the lock in encrypt and decrypt, so it must return the same non-null handle
     * every time.
     */
    protected abstract Pointer getCryptor();

    @Override
    public void finalize() {
        // Frees the native handle when this object is collected; the handle must not be used after
        // that.
        CryptoLibrary.CryptorFree(getCryptor());
    }

    @Override
    public byte[] encrypt(byte[] data) throws CryptoException {
        return encrypt(data, 0, data.length);
    }

    @Override
    public byte[] encrypt(byte[] input, int inputOffset, int inputLen) throws CryptoException {
        // The buffer is sized for the worst case, then trimmed below if the native side wrote
        // fewer bytes.
        int outputLength = getEncryptOutputSize(inputLen);
        byte[] output = new byte[outputLength];
        int bytesWritten = encrypt(input, inputOffset, inputLen, output, 0);
        if (bytesWritten == output.length) {
            return output;
        } else {
            // keep bytes written info
            byte[] resizedOutput = new byte[bytesWritten];
            System.arraycopy(output, 0, resizedOutput, 0, bytesWritten);
            return resizedOutput;
        }
    }

    @Override
    public int encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CryptoException {
        // All space after outputOffset is offered as the output limit.
        return encrypt(input, inputOffset, inputLen, output, outputOffset, output.length - outputOffset);
    }

    @Override
    public int encrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
        // Only array-backed buffers work, since array() is used. The output position moves by the
        // bytes written, and the input position is left as it is.
        int bytesWritten =
            encrypt(input.array(), input.position() + input.arrayOffset(), input.remaining(),
                output.array(), output.position() + output.arrayOffset(), output.remaining());
        output.position(output.position() + bytesWritten);
        return bytesWritten;
    }

    /**
     * Encrypts data and writes to out byte buffer
     *
     * @param input         is the input bytes to encrypt
     * @param inputOffset   is the offset into the input byte array
     * @param inputLen      is the data length to encrypt
     * @param output        is the buffer to encrypt to (must be at least getEncryptOutputSize(inputLen))
     * @param outputOffset  is the offset into the output
     * @param outputMaxLen  is the max length allowed for output
     * @return int is the bytes written to output
     * @throws CryptoException when an error occurs during encryption
     */
    protected int encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset, int outputMaxLen) throws CryptoException {
        if (inputLen + inputOffset > input.length) {
            throw new CryptoException("Buffer parameters invalid");
        }

        int numBytesWritten;
        // The size check, temp buffers and native call all run under the handle's lock, so calls
        // on one cryptor run one at a time.
        synchronized (getCryptor()) {
            int encryptedOutputSize = getEncryptOutputSize(inputLen);
            if (outputMaxLen < encryptedOutputSize) {
                throw new CryptoException("Remaining size of the output buffer is too small");
            }

            // Encrypt data into the out buffer at the outputOffset
            ByteBuffer tempInputBuffer = getTempInputBuffer(input, inputOffset, inputLen);
            ByteBuffer tempOutputBuffer = getTempOutputBuffer(encryptedOutputSize);

            // This is the native out parameter, a 4-byte count of bytes written.
            Memory bytesWritten = new Memory(4);
            // Offsets are 0 because the data was copied to the start of the temp buffers.
            WinDef.DWORD status = CryptoLibrary.CryptorEncrypt(getCryptor(), tempInputBuffer, new WinDef.DWORD(0), new WinDef.DWORD(
                    inputLen), tempOutputBuffer, bytesWritten, new WinDef.DWORD(0), new WinDef.DWORD(outputMaxLen));
            numBytesWritten = bytesWritten.getInt(0);
            log.debug("Completed encryption. return_status={}, bytes_written={}",
                String.format("0x%08x", status.longValue()), numBytesWritten);
            // On failure the exception is thrown before anything is copied to the caller's output.
            if (STATUS_SUCCESSFUL.compareTo(status) != 0) {
                throw new CryptoException(String.format("Error encrypting data. return_status=0x%08x",
                    status.longValue()));
            }

            // Copy the output from our temp buffer to the caller's buffer
            tempOutputBuffer.get(output, outputOffset, numBytesWritten);
        }

        return numBytesWritten;
    }

    @Override
    public byte[] decrypt(byte[] encData) throws CryptoException {
        return decrypt(encData, 0, encData.length);
    }

    @Override
    public byte[] decrypt(byte[] input, int inputOffset, int inputLen) throws CryptoException {
        // Only this path checks block alignment; the ByteBuffer and six-argument paths pass any
        // length through.
        if (inputLen % getBlockSizeInBytes() != 0) {
            throw new CryptoException("inputLen=" + inputLen + " is not an even block multiple ("
                + getBlockSizeInBytes() + " bytes).");
        }
        // This size may be larger than the plaintext, for example once padding is removed, so the
        // result is trimmed below.
        byte[] output = new byte[getDecryptOutputSize(inputLen)];
        int bytesWritten = decrypt(input, inputOffset, inputLen, output, 0, output.length);
        if (bytesWritten == output.length) {
            return output;
        } else {
            // keep bytes written info
            byte[] resizedOutput = new byte[bytesWritten];
            System.arraycopy(output, 0, resizedOutput, 0, bytesWritten);
            return resizedOutput;
        }
    }

    @Override
    public int decrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
        // The position is taken before the call so it ends at its start plus the bytes written.
        // The input position is not moved.
        int originalOutputPosition = output.position();
        int bytesWritten =
            decrypt(input.array(), input.position() + input.arrayOffset(), input.remaining(),
                output.array(), output.position() + output.arrayOffset(), output.remaining());
        output.position(originalOutputPosition + bytesWritten);
        return bytesWritten;
    }

    /**
     * Decrypts data and writes to out byte buffer NOTE: For subclasses, getDecryptOutputSize() may be bigger than the true output data size
     *
     * @param input        encrypted input data
     * @param inputOffset  is the offset into the input to start decrypt from
     * @param inputLen     length of the buffer
     * @param output       buffer in which decrypted data should be written. Must be at least size
     *                     getDecryptOutputSize(inputSize)
     * @param outputOffset output buffer offset to start placing data
     * @param outputMaxLen max length that output can handle
     * @return bytes written
     * @throws CryptoException when an error occurs during decryption
     */
    protected int decrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset, int outputMaxLen) throws CryptoException {
        if (inputLen + inputOffset > input.length) {
            throw new CryptoException("Buffer parameters invalid");
        }

        int numBytesWritten;
        synchronized (getCryptor()) {
            int decryptOutputSize = getDecryptOutputSize(inputLen);
            // This is checked against the computed size, not the true plaintext length, so the
            // buffer needs room for padding.
            if (outputMaxLen < decryptOutputSize) {
                throw new CryptoException("Remaining size of the output buffer is too small");
            }

            ByteBuffer tempInputBuffer = getTempInputBuffer(input, inputOffset, inputLen);
            ByteBuffer tempOutputBuffer = getTempOutputBuffer(decryptOutputSize);

            Memory bytesWritten = new Memory(4);
            WinDef.DWORD status = CryptoLibrary.CryptorDecrypt(getCryptor(), tempInputBuffer, new WinDef.DWORD(0), new WinDef.DWORD(
                    inputLen), tempOutputBuffer, bytesWritten, new WinDef.DWORD(0), new WinDef.DWORD(outputMaxLen));
            numBytesWritten = bytesWritten.getInt(0);
            log.debug("Completed decryption. return_status={}, bytes_written={}",
                String.format("0x%08x", status.longValue()), numBytesWritten);
            if (STATUS_SUCCESSFUL.compareTo(status) != 0) {
                throw new CryptoException(String.format("Error decrypting data. return_status=0x%08x",
                    status.longValue()));
            }

            // copy data to user's output buffer.
            tempOutputBuffer.get(output, outputOffset, numBytesWritten);
        }

        return numBytesWritten;
    }

    public abstract int getBlockSizeInBytes();

    @Override
    public int getKeySizeInBits() {
        // The key size is read from the native handle, not fixed per subclass.
        return CryptoLibrary.CryptorGetKeySizeInBits(getCryptor()).intValue();
    }
}
