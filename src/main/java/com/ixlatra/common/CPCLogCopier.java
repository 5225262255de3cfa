/*
 * Moves a log file from a client to the server as a gzip stream over a RemotePeer. The sender
 * compresses the file into a temporary .gz, sends it as a series of chunk messages and then a done
 * message, all stamped with one timestamp. The receiver appends each chunk to a .gz whose path
 * comes from logsDir, the peer guid and that timestamp. On the done message it unzips that .gz
 * under the sent file name and deletes it.
 */
package com.ixlatra.common;

import com.ixlatra.common.cpc.message.CPCLogCopyDoneMessage;
import com.ixlatra.common.cpc.message.CPCLogCopyMessage;
import com.renrilin.io.FileHandle;
import com.renrilin.io.FileUtility;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.utils.Time;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Encapsulates the sending/receiving of the log file from the client.
 *
 */
public class CPCLogCopier {
    private static final Logger log = Logger.getLogger(CPCLogCopier.class.getName());
    private static final String GZIP = ".gz";
    private static final String FORMAT = "yyyy_MM_dd_HHmmss";

    /**
     * Base directory for received logs; when null, the output paths are relative to the working
     * directory.
     */
    private String logsDir;

    public CPCLogCopier() {
    }

    public CPCLogCopier(String logsDir) {
        this.logsDir = logsDir;
    }

    /**
     * Stream a copy of the log to the CPC.
     *
     * @param cpc
     * @param logFile
     * @return true for success
     */
    public boolean sendCopy(RemotePeer cpc, File logFile) {
        if (cpc == null || !cpc.isConnected()) {
            return false;
        }

        if (!logFile.exists()) {
            log.warning("Log file does not exist! - logFile=" + logFile);
            return false;
        }

        final File gzip = new File(logFile + ".gz");
        FileHandle handle = null;
        // Removes any .gz left next to the log by an earlier run before compressing into that
        // path.
        gzip.delete();
        try {
            FileUtility.gzip(logFile, gzip);

            final ByteBuffer buf = ByteBuffer.allocate(256 * 1024);
            handle = new FileHandle(gzip);
            handle.open(false);
            final FileChannel channel = handle.getFileChannel();
            final long len = channel.size();
            // One timestamp serves the whole transfer, so the receiver maps every chunk and the
            // closing message to the same file.
            final long logTimestamp = System.currentTimeMillis();
            // Each pass reads at most 256 KiB, so a 600 KiB gzip goes out as chunks of 256, 256
            // and 88 KiB. The limit tells the receiver how many bytes of the array are valid.
            while (channel.position() < len) {
                buf.clear();
                channel.read(buf);
                buf.flip();
                cpc.sendMessage(new CPCLogCopyMessage(logTimestamp, buf.array(), buf.limit()));
            }

            cpc.sendMessage(new CPCLogCopyDoneMessage(logTimestamp, logFile.getName()));
            return true;
        } catch (PeerUnavailableException e) {
            log.fine("Peer unavailable when sending log copy.");
            return true;
        } catch (Exception e) {
            log.log(Level.WARNING, "Exception sending log copy! " + e, e);
            return false;
        } finally {
            // Runs on every path: it closes the handle and removes the temporary .gz.
            FileHandle.close(handle);
            gzip.delete();
        }
    }

    private String getOutputFilename(long guid, long timestamp, String name) {
        // For logsDir "logs", guid 42 and suffix ".gz" this yields "logs/42/", then the formatted
        // timestamp, then ".gz". The done handler passes "-" plus the file name instead of ".gz".
        return (this.logsDir != null ? this.logsDir + "/" : "") + (guid + "/") +
                Time.getTimeString(new Date(timestamp), FORMAT) + name;
    }

    /**
     * Receiving the log stream from the CPD.
     *
     * @param message
     */
    public void receiveMessage(CPCLogCopyMessage message) {
        RemotePeer peer = message.getRemotePeer();
        if (peer != null) {
            File gzip = new File(getOutputFilename(peer.getGuid(), message.getLogTimestamp(), GZIP));
            FileHandle handle = null;
            try {
                FileUtility.ensurePath(gzip);
                handle = new FileHandle(gzip);
                handle.open(false, true);
                FileChannel channel = handle.getFileChannel();
                ByteBuffer buf = ByteBuffer.wrap(message.getData());
                buf.limit(message.getLimit());
                // Moves to the current end of the file, so each chunk is written after the ones
                // already received, in arrival order.
                channel.position(gzip.length());
                channel.write(buf);
            } catch (Exception e) {
                log.log(Level.WARNING, "Exception writing log copy " + e + ", " + gzip, e);
                return;
            } finally {
                FileHandle.close(handle);
            }
        } else {
            log.warning("Remote peer is null when receiving CPC log copy message=" + message);
        }
    }

    /**
     * Receiving the log stream's done message from the CPD.
     *
     * @param message
     */
    public void receiveMessage(CPCLogCopyDoneMessage message) {
        RemotePeer peer = message.getRemotePeer();
        if (peer != null) {
            String gzipName = getOutputFilename(peer.getGuid(), message.getLogTimestamp(), GZIP);
            String name = message.getName();
            if (name != null) {
                // Keeps only the final path element of the sent name, so the output lands in the
                // same per-guid directory as the .gz.
                name = new File(name).getName();
            }
            String output = getOutputFilename(peer.getGuid(), message.getLogTimestamp(), "-" + name);

            File gzip = new File(gzipName);
            try {
                // If no .gz exists for this peer and timestamp, nothing is unzipped and nothing is
                // logged.
                if (gzip.exists()) {
                    FileUtility.gunzip(gzip, new File(output));
                    gzip.delete();
                    log.info("Done receiving log file: " + output);
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "Exception unzipping log copy " + e + ", " + gzip, e);
                return;
            }
        } else {
            log.warning("Remote peer is null when receiving CPC log copy DONE message=" + message);
        }
    }
}
