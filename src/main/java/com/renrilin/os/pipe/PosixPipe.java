/*
 * Implements a request/response channel over two named FIFOs in /tmp that are owned by a given
 * user. Calls go in order: init creates fresh FIFOs and hands them to that user. waitForConnection
 * then blocks until a peer process opens the other ends. read and write use the resulting streams.
 * close marks the pipe closed, unblocks any pending waitForConnection by opening the opposite ends
 * itself, closes the streams and deletes both FIFOs. The volatile closed flag and the
 * waitingForConnect flag are how close, on another thread, reaches a blocked connect.
 */
package com.renrilin.os.pipe;

import com.renrilin.io.FileUtilityService;
import com.renrilin.jna.Platform;
import com.renrilin.jna.PlatformException;
import com.renrilin.jna.libc.Libc;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

public class PosixPipe implements IPipe {
    Logger log = LoggerFactory.getLogger(PosixPipe.class);

    private final String userName;
    private final String requestPath;
    private final String responsePath;
    private final FileUtilityService fileUtilityService;
    private final Platform platform;
    /**
     * Rejects a second concurrent waitForConnection and tells close whether a connect is currently
     * blocked.
     */
    private final AtomicBoolean waitingForConnect = new AtomicBoolean(false);
    /**
     * Volatile so that a close on another thread is seen by waitForConnection, read and write.
     */
    private volatile boolean closed = false;
    protected volatile OutputStream requestStream;
    protected volatile InputStream responseStream;


    public PosixPipe(String userName, String pipeName, Platform platform) {
        this(userName, pipeName, platform, new FileUtilityService());
    }

    public PosixPipe(String userName, String pipeName, Platform platform, FileUtilityService fileUtilityService) {
        this.userName = userName;
        // Example: pipeName "svc" gives "/tmp/svc-request" and "/tmp/svc-response".
        this.requestPath = Paths.get("/tmp", pipeName + "-request").toString();
        this.responsePath = Paths.get("/tmp", pipeName + "-response").toString();
        this.fileUtilityService = fileUtilityService;
        this.platform = platform;
    }

    @Override
    public void init() throws IOException, PlatformException {
        // Leftovers from an earlier run are removed first, because mkfifo fails when the path
        // already exists.
        fileUtilityService.deleteAll(new File(requestPath));
        fileUtilityService.deleteAll(new File(responsePath));

        // 0600 is an octal literal: read and write for the owner only.
        int result = platform.mkfifo(requestPath, (short) 0600);
        if (result != 0) {
            throw new IOException("mkfifo failed for " + requestPath);
        }
        log.debug("Creating {}", responsePath);
        result = platform.mkfifo(responsePath, (short) 0600);
        if (result != 0) {
            throw new IOException("mkfifo failed for " + responsePath);
        }
        Libc.passwd userInfo = platform.getpwnam(userName);
        if (userInfo == null) {
            throw new IOException("Failed to lookup user info");
        }
        log.debug("Changing owner to {} ({}.{})", userName, userInfo.pw_uid, userInfo.pw_gid);
        // Giving ownership to userName lets that user's process open FIFOs whose mode admits only
        // the owner.
        result = platform.chown(requestPath, userInfo.pw_uid, userInfo.pw_gid);
        if (result != 0) {
            throw new IOException("chown failed for " + requestPath);
        }
        result = platform.chown(responsePath, userInfo.pw_uid, userInfo.pw_gid);
        if (result != 0) {
            throw new IOException("chown failed for " + responsePath);
        }
        // Resetting the flag lets a pipe be initialized again after an earlier close.
        closed = false;
    }

    /**
     * This is expected to be run in another thread from another process that will open the requestPath and read from
     * it and put the response in responsePath
     *
     * @throws IOException
     */
    @Override
    public void waitForConnection() throws IOException {
        boolean ok = waitingForConnect.compareAndSet(false, true);
        if (!ok) {
            // we are already waiting for connection via another call
            throw new IllegalStateException("waitForConnection called twice");
        }
        try {
            // Each open blocks until the peer opens the matching end: the request FIFO until it is
            // opened for reading, then the response FIFO until it is opened for writing. The peer
            // must open them in that same order or both sides wait forever.
            requestStream = new FileOutputStream(requestPath);
            responseStream = new FileInputStream(responsePath);
            // close unblocks the opens by connecting to them itself; this check turns that fake
            // connection into an IOException.
            if (closed) {
                requestStream.close();
                responseStream.close();
                throw new IOException("Pipe closed while waiting for connection");
            }
        } finally {
            // Cleared in finally so a later waitForConnection is allowed even after a failure.
            waitingForConnect.set(false);
        }

    }

    @Override
    public int read(byte[] buffer) throws IOException {
        if (closed) {
            throw new IOException("Pipe is closed");
        }
        // Requires a completed waitForConnection; responseStream is null until then.
        return responseStream.read(buffer);
    }

    @Override
    public int write(byte[] buffer) throws IOException {
        if (closed) {
            throw new IOException("Pipe is closed");
        }
        requestStream.write(buffer);
        // OutputStream.write either writes the whole buffer or throws, so the full length is
        // reported.
        return buffer.length;
    }

    @Override
    public void close() throws IOException {
        closed = true;

        // if we are waiting for a connection, connect and causing waitforConnect to throw
        if (waitingForConnect.get()) {
            // Opening a reader on the request FIFO and a writer on the response FIFO releases the
            // two blocking opens in waitForConnection, in the same order it makes them; both are
            // closed at once.
            FileInputStream closeRequest = new FileInputStream(requestPath);
            FileOutputStream closeResponse = new FileOutputStream(responsePath);
            closeRequest.close();
            closeResponse.close();
        }
        // Each volatile field is read once into a local so the null check and the close act on the
        // same stream.
        OutputStream request = requestStream;
        if (request != null) {
            request.close();
        }
        InputStream response = responseStream;
        if (response != null) {
            response.close();
        }
        fileUtilityService.deleteAll(new File(requestPath));
        fileUtilityService.deleteAll(new File(responsePath));
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getRequestPath() {
        return requestPath;
    }

    @Override
    public String getResponsePath() {
        return responsePath;
    }

    @Override
    public int available() throws IOException {
        // Like read, needs waitForConnection to have set responseStream first.
        return responseStream.available();
    }
}
