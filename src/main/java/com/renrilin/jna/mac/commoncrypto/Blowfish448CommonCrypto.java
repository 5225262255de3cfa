/*
 * Wraps a native Blowfish cryptor with an 8-byte block. The cryptor is either created from the
 * given key bytes or adopted as a pointer a subclass already created. The ByteBuffer encrypt and
 * decrypt defer to CommonCryptor, then move input to its limit to mark all of it consumed. Decrypt
 * also writes pad-valued bytes after the plaintext and steps back over them.
 */
package com.renrilin.jna.mac.commoncrypto;

import com.renrilin.crypto.CryptoException;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

public class Blowfish448CommonCrypto extends CommonCryptor {

    protected final Pointer cryptor;

    public Blowfish448CommonCrypto(byte[] keyBytes) throws CryptoException {
        cryptor = CommonCryptoLibrary.c42_cryptor_create_blowfish448(keyBytes, keyBytes.length);

        if (cryptor == null) {
            throw new CryptoException("unable to create cryptor from keyBytes");
        }
    }

    /**
     * A null pointer here means the subclass's native create call failed.
     */
    protected Blowfish448CommonCrypto(Pointer cryptor) throws CryptoException {
        if (cryptor == null) {
            throw new CryptoException("unable to create cryptor");
        }

        this.cryptor = cryptor;
    }

    @Override
    public int encrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
        int result = super.encrypt(input, output);
        // The base class leaves the input position untouched, so it is set to the limit here to
        // mark all input as read.
        input.position(input.limit());
        return result;
    }

    @Override
    public int decrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
        int inputRemaining = input.remaining();
        int result = super.decrypt(input, output);
        input.position(input.limit());

        // Pkcs7 truncate the padding
        // possibleOutSize is the size of the buffer returned by getDecryptOutputSize
        int possibleOuputSize = getDecryptOutputSize(inputRemaining);
        // getDecryptOutputSize returns the input length, so the pad count is the input size minus
        // the plaintext size. With 16 bytes in and 13 out, three bytes of value 3 are written.
        // Position is then moved back, leaving those bytes just past it.
        int numBytesPadding = possibleOuputSize - result;
        for (int i = 0; i < numBytesPadding; i++) {
            output.put((byte) numBytesPadding);
        }
        output.position(output.position() - numBytesPadding);

        return result;
    }

    @Override
    public int getEncryptOutputSize(int inputLength) {
        // Always adds 1 to 8 bytes: 8 gives 16 and 13 gives 16.
        return inputLength + (8 - (inputLength % 8));
    }

    @Override
    public int getDecryptOutputSize(int inputLength) {
        return inputLength;
    }

    @Override
    protected Pointer getCryptor() {
        return cryptor;
    }

    @Override
    public int getBlockSizeInBytes() {
        return 8;
    }
}
