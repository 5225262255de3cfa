/*
 * Static helpers: gzip for whole byte arrays and serialized objects, and zlib deflate and inflate
 * for ByteBuffers. Every method works on an in-memory copy and returns a new array or buffer, and
 * buffer inputs keep their position. Compression failures surface as CompressionIOException; the
 * object helpers also let serialization errors through.
 */
package com.renrilin.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

/**
 * Compression helpers: gzip for byte arrays and objects, zlib deflate/inflate for buffers.
 */
public final class CompressUtility {

    private static final int BUF_SIZE = 8 * 1024;

    private CompressUtility() {
    }

    /**
     * @return true if the bytes start with the gzip magic number
     */
    public static boolean isGzip(byte[] bytes) {
        // Masking with 0xff turns the signed byte into 0..255 before the comparison.
        return bytes != null && bytes.length >= 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b;
    }

    /**
     * @return true if the remaining bytes start with the gzip magic number
     */
    public static boolean isGzip(ByteBuffer buf) {
        int pos = buf.position();
        // Absolute get(index) reads without moving the buffer's position.
        return buf.remaining() >= 2 && (buf.get(pos) & 0xff) == 0x1f && (buf.get(pos + 1) & 0xff) == 0x8b;
    }

    /**
     * Gzips the bytes.
     */
    public static byte[] compress(byte[] bytes) throws CompressionIOException {
        try {
            // The initial capacity is a guess of half the input, at least 32 bytes; the stream
            // grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(32, bytes.length / 2));
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(bytes);
            // close writes the gzip trailer, so the bytes must be read out only after it.
            gzip.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new CompressionIOException("IOException in gzip", e);
        }
    }

    /**
     * Gunzips the bytes.
     */
    public static byte[] uncompress(byte[] bytes) throws CompressionIOException {
        return uncompress(bytes, 0, bytes.length);
    }

    public static byte[] uncompress(byte[] bytes, int offset, int length) throws CompressionIOException {
        try {
            InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes, offset, length));
            // Starts at twice the compressed length; the stream grows beyond that if needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(length * 2);
            byte[] buf = new byte[BUF_SIZE];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new CompressionIOException("IOException in gunzip", e);
        }
    }

    /**
     * Serializes and gzips the object.
     */
    public static byte[] compressObject(Object object) throws IOException {
        return compress(Serializer.serialize(object));
    }

    /**
     * Gunzips and unserializes an object made by {@link #compressObject(Object)}.
     */
    public static Object uncompressObject(byte[] bytes) throws IOException, ClassNotFoundException {
        return Serializer.unserialize(uncompress(bytes));
    }

    /**
     * @return the most bytes that deflating the given number of bytes can produce
     */
    public static int getDeflateOutputLength(int inputLength) {
        // zlib's bound plus a margin for the header and trailer
        return inputLength + (inputLength >> 12) + (inputLength >> 14) + (inputLength >> 25) + 64;
    }

    /**
     * Deflates (zlib) the remaining bytes of the buffer at best speed.
     * 
     * @return the compressed bytes, position 0 and limit the compressed length
     */
    public static ByteBuffer deflateWithBestSpeed(ByteBuffer input) throws CompressionIOException {
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try {
            byte[] in = new byte[input.remaining()];
            // Copying through a duplicate leaves the caller's position unchanged.
            input.duplicate().get(in);
            deflater.setInput(in);
            // finish tells the deflater no more input follows; without it, finished() would never
            // become true.
            deflater.finish();
            // Sized from the bound: 4096 input bytes give 4096 + 1 + 0 + 0 + 64 = 4161.
            byte[] out = new byte[getDeflateOutputLength(in.length)];
            int len = 0;
            while (!deflater.finished()) {
                // Doubling when full covers output the bound did not foresee, and the copy keeps
                // the bytes produced so far.
                if (len == out.length) {
                    byte[] bigger = new byte[out.length * 2];
                    System.arraycopy(out, 0, bigger, 0, len);
                    out = bigger;
                }
                len += deflater.deflate(out, len, out.length - len);
            }
            // slice gives a buffer over the same array whose position 0 is the first compressed
            // byte and whose capacity is len.
            return ByteBuffer.wrap(out, 0, len).slice();
        } catch (RuntimeException e) {
            // Runtime failures from the Deflater are wrapped with a description of the input
            // buffer.
            throw new CompressionIOException("Exception in deflate - input=" + input, e);
        } finally {
            // end releases the deflater's native zlib memory on every path, including failures.
            deflater.end();
        }
    }

    /**
     * Inflates (zlib) the remaining bytes of the buffer; the input's position is not changed.
     * 
     * @return the inflated bytes, position 0 and limit the inflated length
     */
    public static ByteBuffer inflate(ByteBuffer input) throws CompressionIOException {
        Inflater inflater = new Inflater();
        try {
            byte[] in = new byte[input.remaining()];
            input.duplicate().get(in);
            inflater.setInput(in);
            // The first guess is four times the input, at least 64 bytes: 100 input bytes start
            // with 400.
            byte[] out = new byte[Math.max(64, in.length * 4)];
            int len = 0;
            while (!inflater.finished()) {
                if (len == out.length) {
                    byte[] bigger = new byte[out.length * 2];
                    System.arraycopy(out, 0, bigger, 0, len);
                    out = bigger;
                }
                int n = inflater.inflate(out, len, out.length - len);
                // No output while the inflater wants more input or a dictionary means the loop
                // could never finish. Truncated input or a preset-dictionary stream therefore
                // stops here instead of looping forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new CompressionIOException("Inflate DID NOT FINISH! resultLength=" + len);
                }
                len += n;
            }
            return ByteBuffer.wrap(out, 0, len).slice();
        } catch (DataFormatException e) {
            // Corrupt compressed data becomes a CompressionIOException that carries the original
            // exception.
            throw new CompressionIOException("Exception in inflate - input=" + input, e);
        } finally {
            inflater.end();
        }
    }
}
