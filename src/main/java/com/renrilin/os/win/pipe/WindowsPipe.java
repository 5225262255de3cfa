/*
 * Sets up a private two-pipe channel to a peer process. init looks up the peer user's SID, builds
 * a protected security descriptor from SDDL, and creates an outbound request pipe and an inbound
 * response pipe, each a single byte-mode instance that refuses remote clients. waitForConnection
 * then blocks until the peer opens both; write sends on the request pipe, while read and available
 * use the response pipe. close may run from another thread during the wait: it marks the pipe
 * closed and, if a wait is pending, opens both pipes itself so the blocked ConnectNamedPipe calls
 * return. Calls go init, waitForConnection, read and write, then close.
 */
package com.renrilin.os.win.pipe;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.pipe.IPipe;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A pair of named pipes, \\.\pipe\NAME-request and \\.\pipe\NAME-response. This side writes
 * requests and reads responses; the peer process, run by userName, does the opposite. Only the
 * system, administrators and that user may open them.
 */
public class WindowsPipe implements IPipe {
    private static final Logger log = LoggerFactory.getLogger(WindowsPipe.class);

    private static final int BUFFER_SIZE = 64 * 1024;
    private static final int SDDL_REVISION_1 = 1;
    /**
     * Makes creation fail if a pipe of that name already exists, so this object holds the only
     * instance of each pipe.
     */
    private static final int FILE_FLAG_FIRST_PIPE_INSTANCE = 0x00080000;

    /** The SDDL conversion, which the platform mapping of advapi32 lacks. */
    private interface Sddl extends StdCallLibrary {
        boolean ConvertStringSecurityDescriptorToSecurityDescriptor(String sddl, int revision,
                PointerByReference securityDescriptor, IntByReference size);
    }

    private final String userName;
    private final String requestPath;
    private final String responsePath;
    /**
     * Keeps two waits from running at once, and tells close whether a waiting thread must be
     * released.
     */
    private final AtomicBoolean waitingForConnect = new AtomicBoolean(false);
    /**
     * Volatile because close runs on a different thread from the one that is waiting or reading.
     */
    private volatile boolean closed = false;
    private WinNT.HANDLE request;
    private WinNT.HANDLE response;

    public WindowsPipe(String userName, String pipeName) {
        this.userName = userName;
        // "agent" gives \\.\pipe\agent-request and \\.\pipe\agent-response
        this.requestPath = "\\\\.\\pipe\\" + pipeName + "-request";
        this.responsePath = "\\\\.\\pipe\\" + pipeName + "-response";
    }

    @Override
    public void init() throws IOException {
        String userSid;
        try {
            // A failed lookup in JNA comes as a runtime exception; wrapping it means init reports
            // only IOException.
            userSid = Advapi32Util.getAccountByName(userName).sidString;
        } catch (RuntimeException e) {
            throw new IOException("Failed to lookup user info for " + userName, e);
        }
        // protected DACL: full access for the system and administrators, read and write for the user
        String sddl = "D:P(A;;GA;;;SY)(A;;GA;;;BA)(A;;GRGW;;;" + userSid + ")";
        Sddl advapi32 = Native.load("advapi32", Sddl.class, W32APIOptions.DEFAULT_OPTIONS);
        PointerByReference descriptor = new PointerByReference();
        // The size output is not needed, so null is passed. The system allocates the descriptor,
        // and the finally block below frees it with LocalFree.
        if (!advapi32.ConvertStringSecurityDescriptorToSecurityDescriptor(sddl, SDDL_REVISION_1, descriptor, null)) {
            throw new IOException("Unable to build the pipe security, error=" + Kernel32.INSTANCE.GetLastError());
        }
        try {
            WinBase.SECURITY_ATTRIBUTES security = new WinBase.SECURITY_ATTRIBUTES();
            security.dwLength = new WinDef.DWORD(security.size());
            security.lpSecurityDescriptor = descriptor.getValue();
            security.bInheritHandle = false;

            log.debug("Creating {}", requestPath);
            // The request pipe is created first. If the response pipe then fails, the request
            // handle is closed, so a failed init leaves no handle open and the name free for the
            // next init.
            request = createPipe(requestPath, WinBase.PIPE_ACCESS_OUTBOUND, security);
            log.debug("Creating {}", responsePath);
            try {
                response = createPipe(responsePath, WinBase.PIPE_ACCESS_INBOUND, security);
            } catch (IOException e) {
                Kernel32.INSTANCE.CloseHandle(request);
                request = null;
                throw e;
            }
        } finally {
            // Freed only after both CreateNamedPipe calls, since each pipe takes its security when
            // it is created; this also runs on failure.
            Kernel32.INSTANCE.LocalFree(descriptor.getValue());
        }
        // Reset so the pipe can be initialized again after close.
        closed = false;
    }

    private static WinNT.HANDLE createPipe(String path, int access, WinBase.SECURITY_ATTRIBUTES security)
            throws IOException {
        WinNT.HANDLE handle = Kernel32.INSTANCE.CreateNamedPipe(path,
                access | FILE_FLAG_FIRST_PIPE_INSTANCE,
                WinBase.PIPE_TYPE_BYTE | WinBase.PIPE_READMODE_BYTE | WinBase.PIPE_WAIT | WinBase.PIPE_REJECT_REMOTE_CLIENTS,
                1, BUFFER_SIZE, BUFFER_SIZE, 0, security);
        if (handle == null || WinBase.INVALID_HANDLE_VALUE.equals(handle)) {
            throw new IOException("CreateNamedPipe failed for " + path + ", error=" + Kernel32.INSTANCE.GetLastError());
        }
        return handle;
    }

    /**
     * Blocks until the peer has opened both pipes, the request pipe first.
     */
    @Override
    public void waitForConnection() throws IOException {
        boolean ok = waitingForConnect.compareAndSet(false, true);
        if (!ok) {
            // we are already waiting for connection via another call
            throw new IllegalStateException("waitForConnection called twice");
        }
        try {
            // Order matters: each connect blocks until its pipe is opened, so the peer must open
            // the request pipe before the response pipe.
            connect(request, requestPath);
            connect(response, responsePath);
            // close() may run while the waits are blocked; it releases them, and this ends in an
            // exception.
            if (closed) {
                throw new IOException("Pipe closed while waiting for connection");
            }
        } finally {
            // Cleared even on failure, so a later waitForConnection is allowed.
            waitingForConnect.set(false);
        }
    }

    private static void connect(WinNT.HANDLE pipe, String path) throws IOException {
        if (!Kernel32.INSTANCE.ConnectNamedPipe(pipe, null)) {
            int error = Kernel32.INSTANCE.GetLastError();
            // the peer opened it before we waited
            if (error != WinError.ERROR_PIPE_CONNECTED) {
                throw new IOException("ConnectNamedPipe failed for " + path + ", error=" + error);
            }
        }
    }

    /**
     * @return the bytes read, or -1 once the peer has closed its end
     */
    @Override
    public int read(byte[] buffer) throws IOException {
        if (closed) {
            throw new IOException("Pipe is closed");
        }
        IntByReference read = new IntByReference();
        // Blocks until data arrives and may return fewer bytes than the buffer holds; only the
        // returned count of bytes is valid.
        if (!Kernel32.INSTANCE.ReadFile(response, buffer, buffer.length, read, null)) {
            int error = Kernel32.INSTANCE.GetLastError();
            // ERROR_BROKEN_PIPE means the peer closed its end, and it becomes the stream-style -1
            // instead of an exception.
            if (error == WinError.ERROR_BROKEN_PIPE) {
                return -1;
            }
            throw new IOException("ReadFile failed for " + responsePath + ", error=" + error);
        }
        return read.getValue();
    }

    @Override
    public int write(byte[] buffer) throws IOException {
        if (closed) {
            throw new IOException("Pipe is closed");
        }
        int offset = 0;
        IntByReference written = new IntByReference();
        // WriteFile may accept only part of the buffer, so the loop resends the rest. For example,
        // with 100 bytes of which 60 are written first, the next pass sends a copy of bytes 60 to
        // 99.
        while (offset < buffer.length) {
            byte[] part = offset == 0 ? buffer : java.util.Arrays.copyOfRange(buffer, offset, buffer.length);
            if (!Kernel32.INSTANCE.WriteFile(request, part, part.length, written, null)) {
                throw new IOException("WriteFile failed for " + requestPath + ", error=" + Kernel32.INSTANCE.GetLastError());
            }
            offset += written.getValue();
        }
        return buffer.length;
    }

    @Override
    public void close() throws IOException {
        // Set before the dummy connect below, so waitForConnection sees it once its waits return.
        closed = true;

        // if we are waiting for a connection, connect as the peer would, releasing the waits
        if (waitingForConnect.get()) {
            // Opens in the same order and direction as the peer, reading on the request pipe and
            // writing on the response pipe, and closes each handle at once.
            openAndClose(requestPath, WinNT.GENERIC_READ);
            openAndClose(responsePath, WinNT.GENERIC_WRITE);
        }
        // Handles are disconnected and closed whatever their connection state, and the fields are
        // nulled so a second close does not touch them again.
        release(request);
        release(response);
        request = null;
        response = null;
    }

    private static void openAndClose(String path, int access) {
        // Share mode 0 and no attributes. A failure to open is ignored, and close continues either
        // way.
        WinNT.HANDLE handle = Kernel32.INSTANCE.CreateFile(path, access, 0, null, WinNT.OPEN_EXISTING, 0, null);
        if (handle != null && !WinBase.INVALID_HANDLE_VALUE.equals(handle)) {
            Kernel32.INSTANCE.CloseHandle(handle);
        }
    }

    private static void release(WinNT.HANDLE pipe) {
        if (pipe != null) {
            Kernel32.INSTANCE.DisconnectNamedPipe(pipe);
            Kernel32.INSTANCE.CloseHandle(pipe);
        }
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
        IntByReference available = new IntByReference();
        // Peeks without reading: only the count of bytes waiting on the response pipe is
        // requested, so nothing is consumed.
        if (!Kernel32.INSTANCE.PeekNamedPipe(response, null, 0, null, available, null)) {
            throw new IOException("PeekNamedPipe failed for " + responsePath + ", error=" + Kernel32.INSTANCE.GetLastError());
        }
        return available.getValue();
    }
}
