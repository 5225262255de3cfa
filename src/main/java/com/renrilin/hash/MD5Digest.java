/*
 * Feeds bytes from arrays, buffers, strings, single values or files into a native MD5 engine and
 * wraps the result as an MD5Value. Every update overload ends in update(byte[], int, int), which
 * copies a sub-range when needed before passing it on. Each static generateChecksum helper builds
 * a fresh digest, feeds it one input and reads the checksum. Unlike SHA256Digest, getChecksum here
 * calls no reset, so reusing an instance for a new input needs an explicit reset.
 */
package com.renrilin.hash;

import com.renrilin.jna.openssl.MD5DigestOpenSSL;
import com.renrilin.utils.ByteArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class MD5Digest {
    private final MD5DigestOpenSSL inner = new MD5DigestOpenSSL();

    public MD5Digest() {
    }

    public void reset() {
        inner.reset();
    }

    public final void update(byte b) {
        byte[] buffer = new byte[1];
        buffer[0] = b;
        update(buffer, 1);
    }

    public final void update(byte[] buffer, int offset, int length) {
        byte[] ar = buffer;
        // Copies the requested range only when it is not the whole array. Unlike SHA256Digest,
        // this method checks no bounds.
        if (offset > 0 || offset + length < buffer.length)
            ar = Arrays.copyOfRange(buffer, offset, offset + length);
        inner.update(ar);
    }

    public final void update(byte[] buffer, int length) {
        update(buffer, 0, length);
    }

    public final void update(byte[] buffer) {
        update(buffer, 0, buffer.length);
    }

    public final void update(ByteBuffer buffer) {
        // Hashes the backing array from position to limit without moving the position. A buffer
        // with no accessible array makes array() throw.
        update(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
    }

    public final void update(ByteArray ba) {
        update(ba.array());
    }

    public final void update(String s) {
        // Uses the platform default charset, so the same string can hash differently on machines
        // with different defaults.
        this.update(s, Charset.defaultCharset());
    }

    public final void update(String s, Charset charset) {
        byte[] chars = s.getBytes(charset);
        update(chars, chars.length);
    }

    public final void update(int i) {
        // Only the low 8 bits are hashed, so 0x1FF and 0xFF both feed the single byte 0xFF.
        update((byte) (i & 0xff));
    }

    public void update(File f) throws IOException {
        if (!f.exists()) {
            throw new FileNotFoundException(f.toString());
        }
        long buf_size;
        try (FileInputStream in = new FileInputStream(f)) {
            // The read buffer is the file length clamped to 512..65536 bytes. A 10-byte file reads
            // into 512 bytes, and a 1 MB file is read in 64 KiB chunks. Only the bytes actually
            // read are hashed.
            buf_size = f.length();
            if (buf_size < 512)
                buf_size = 512;
            else if (buf_size > 65536) //64k
                buf_size = 65536; //64k
            byte[] buf = new byte[(int) buf_size];
            int size;
            while ((size = in.read(buf)) != -1) {
                update(buf, 0, size);
            }
        }
    }

    public final String getValueAsHex() {
        return ByteArray.asHex(getChecksum().array());
    }

    public com.renrilin.crypto.MD5Value getChecksum() {
        return new com.renrilin.crypto.MD5Value(inner.getChecksum());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MD5 [");
        builder.append("hex=");
        builder.append(getChecksum().asHex());
        builder.append("]");
        return builder.toString();
    }

    public static final com.renrilin.crypto.MD5Value generateChecksum(byte[] bytes) {
        MD5Digest md5 = new MD5Digest();
        md5.update(bytes);
        return md5.getChecksum();
    }

    public static final com.renrilin.crypto.MD5Value generateChecksum(ByteBuffer buffer) {
        MD5Digest md5 = new MD5Digest();
        md5.update(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
        return md5.getChecksum();
    }

    public static final com.renrilin.crypto.MD5Value generateChecksum(String str) {
        MD5Digest md5 = new MD5Digest();
        md5.update(str);
        return md5.getChecksum();
    }

    public static final com.renrilin.crypto.MD5Value generateChecksum(String str, Charset charset) {
        MD5Digest md5 = new MD5Digest();
        md5.update(str, charset);
        return md5.getChecksum();
    }

    public static final com.renrilin.crypto.MD5Value generateChecksum(char[] chars) {
        // Each char becomes two big-endian bytes, the ByteBuffer default, so "A" hashes as 0x00
        // 0x41 rather than as the single UTF-8 byte.
        ByteBuffer buf = ByteBuffer.allocate(2 * chars.length);
        for (int i = 0; i < chars.length; i++) {
            buf.putChar(chars[i]);
        }
        MD5Digest md5 = new MD5Digest();
        md5.update(buf.array());
        return md5.getChecksum();
    }

    public static final com.renrilin.crypto.MD5Value generateChecksum(File f) throws IOException {
        if (!f.exists()) {
            throw new FileNotFoundException(f.toString());
        }
        MD5Digest builder = new MD5Digest();
        builder.update(f);//will update in chunks
        return builder.getChecksum();
    }

}
