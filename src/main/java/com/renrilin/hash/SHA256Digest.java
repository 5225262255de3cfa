/*
 * Streams bytes from arrays, ByteBuffers or files into a native SHA-256 engine and returns a
 * SHA256Value. All updates end in update(byte[], int, int), which checks the range and copies a
 * sub-range before passing it on. getChecksum resets the engine after reading, so one instance can
 * hash several inputs in a row without an explicit reset.
 */
package com.renrilin.hash;

import com.renrilin.crypto.SHA256Value;
import com.renrilin.jna.openssl.SHA256DigestOpenSSL;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class SHA256Digest {
    private final SHA256DigestOpenSSL inner = new SHA256DigestOpenSSL();

    public SHA256Digest() {
    }

    public void reset() {
        inner.reset();
    }

    public void update(byte[] bytes) {
        update(bytes, 0, bytes.length);
    }

    public void update(ByteBuffer buffer) {
        update(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
    }
    
    public void update(File f) throws IOException {
        if (!f.exists()) {
            throw new FileNotFoundException(f.toString());
        }
        long buf_size;
        try (FileInputStream in = new FileInputStream(f)) {
            // The chunk size is the file length clamped to 512..65536. A small file therefore
            // needs one 512-byte buffer, and a large one is streamed in 64 KiB pieces.
            buf_size = f.length();
            if (buf_size < 512)
                buf_size = 512;
            else if (buf_size > 65536) //64k
                buf_size = 65536; //64k
            byte[] buf = new byte[(int) buf_size];
            int size;
            while ((size = in.read(buf)) != -1) {
                this.update(buf, 0, size);
            }
        }
    }
    
    public void update(byte[] bytes, int offset, int length) {
        // These Guava checks throw IllegalArgumentException for a negative offset or length, or
        // for a range past the end. For example, offset 4 with length 30 on a 32-byte array fails
        // because 34 > 32.
        Preconditions.checkArgument(offset >= 0);
        Preconditions.checkArgument(length >= 0);
        Preconditions.checkArgument(offset + length <= bytes.length);
        byte[] ar = bytes;
        if(offset > 0 || length != bytes.length) //don't copy if arguments would use entire buffer at offset 0
            ar = Arrays.copyOfRange(bytes, offset,offset + length);
        inner.update(ar);
    }

    public static final SHA256Value generateChecksum(File f) throws IOException {
        if (!f.exists()) {
            throw new FileNotFoundException(f.toString());
        }
        SHA256Digest builder = new SHA256Digest();
        builder.update(f);//will update in chunks
        return builder.getChecksum();
    }
    
    public SHA256Value getChecksum() {
        SHA256Value checksum = new SHA256Value(inner.getChecksum());
        // Resetting after reading lets the next update begin a new hash on the same instance.
        inner.reset();
        return checksum;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Prints only the fixed length, never the digest, so toString does not call getChecksum
        // and therefore never resets the state.
        builder.append("SHA256 [digestLength=32]");
        return builder.toString();
    }
    
    
}
