/*
 * Checks the callback for cancellation before each block of entry data is written and reports the
 * block's length afterwards, so a long zip can be stopped and its progress tracked. A null
 * callback turns both steps off.
 */
package com.renrilin.io;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/**
 * A {@link ZipOutputStream} that reports the bytes written to an {@link IZipCallBack} and stops when the callback
 * says the work is canceled.
 */
public class C42ZipOutputStream extends ZipOutputStream {

    private final IZipCallBack callback;

    /**
     * @param callback may be null
     */
    public C42ZipOutputStream(OutputStream out, IZipCallBack callback) {
        super(out);
        this.callback = callback;
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        if (callback != null && callback.isCanceled()) {
            // InterruptedIOException is an IOException, so cancellation reaches callers through
            // the ordinary write-failure path.
            throw new InterruptedIOException("Zip canceled");
        }
        super.write(b, off, len);
        if (callback != null) {
            // Reports the uncompressed bytes passed in, not the compressed bytes sent to the
            // underlying stream.
            callback.zipUpdate(len);
        }
    }
}
