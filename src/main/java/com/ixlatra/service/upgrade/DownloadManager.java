/*
 * Runs a background worker that fetches each pending patch archive into a patch directory, checks
 * it against its expected MD5, and reports the outcome to an IDownloadHandler. start stores the
 * list and then either launches the worker or wakes it. Each doWork pass copies the list under the
 * lock and downloads files in order until one fails. It then either stops and calls
 * filesDownloaded, or calls downloadFailed and waits up to an hour. The awoken flag, set by start
 * and stop, tells that waiting pass whether it was cut short on purpose or should ask the handler
 * to restart, while removeUpgrades uses patchProblem to make one pass skip downloading.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.PatchListBuilder;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2.PatchFile;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.SystemOut;
import com.renrilin.net.WGet;
import com.renrilin.utils.AWorker;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Worker thread that downloads the given patch files into the patch directory and verifies their MD5 checksums. The
 * handler is told when all patches are downloaded or when the download failed.
 */
public class DownloadManager extends AWorker {
    private static final Logger log = Logger.getLogger(DownloadManager.class.getName());
    private static final String NAME = DownloadManager.class.getSimpleName();
    /**
     * Suffix for partly downloaded files, which get their real name only after the MD5 matches, so
     * any .tmp found at construction is a leftover and is deleted.
     */
    private static final String TMP = ".tmp";
    private static final String HOST_PARAM = "[host]";
    /**
     * Escaped form of HOST_PARAM for String.replaceAll, since square brackets are regex
     * metacharacters.
     */
    private static final String HOST_PARAM_REGEX = "\\[host\\]";

    private final IDownloadHandler handler;
    private final File patchDir;
    /**
     * Latest list handed to start; it is replaced on each call and read by the worker only through
     * getPatchFiles under the monitor.
     */
    private Collection<PatchFile> patchFiles;
    /**
     * Set by removeUpgrades so the next doWork pass skips downloading once; that pass clears it
     * again.
     */
    private boolean patchProblem;
    /**
     * True when start or stop cut short the one-hour retry wait, which keeps doWork from calling
     * restartDownload afterwards.
     */
    private boolean awoken = false;

    public DownloadManager(final IDownloadHandler handler, final File patchDir) {
        super("DwldMgr");
        this.handler = handler;
        this.patchDir = patchDir;
        // Cleanup any relic from a previous download
        FileUtility.deleteFiles(patchDir, ".*\\" + TMP);
    }

    /**
     * If the worker is already running, only the list is swapped and the worker woken, so a
     * waiting retry pass ends without asking the handler to restart.
     */
    public synchronized void start(final Collection<PatchFile> patchFiles) {
        this.patchFiles = patchFiles;
        if (!super.isRunning()) {
            super.start();
        } else {
            log.info("DownloadManager already running, wakeup..." + this);
            awoken = true;
            super.wakeup();
        }
    }

    @Override
    public synchronized void stop() {
        // Set before stopping so a pass blocked in the retry wait does not call restartDownload
        // once it wakes.
        awoken = true;
        super.stop();
        SystemOut.info(DownloadManager.class, "stop", "DownloadManager stopped.");
    }

    /*
     * Some issue with the patch that has been applied to the client so we need to back out any patch that has a version > currentVersion.
     */
    public synchronized void removeUpgrades(final long currentVersion) {
        patchProblem = true;
        // Deletes every plain file whose name parses to a version above currentVersion, e.g. with
        // currentVersion 200 a file for 300 goes and one for 150 stays; directories are left alone
        // and a null listing does nothing.
        final File[] files = patchDir.listFiles();
        if (files != null) {
            for (final File file : files) {
                if (file.isFile()) {
                    final long version = PatchListBuilder.getVersionNumber(file.getName());
                    if (version > currentVersion) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Make a thread-safe copy of the patchFiles.
     */
    private synchronized Collection<PatchFile> getPatchFiles() {
        // Returns an empty list rather than null when start has not supplied one yet, so
        // downloadPatches can iterate without a check.
        return patchFiles != null ? new ArrayList<PatchFile>(patchFiles) : new ArrayList<PatchFile>();
    }

    @Override
    protected void doWork() throws Exception {
        // Cleared at the start of every pass so a wakeup from an earlier cycle cannot suppress
        // this pass's restart.
        awoken = false;
        boolean havePatchesToApply = false;
        if (!patchProblem) {
            final Collection<PatchFile> patchFiles = getPatchFiles(); // thread safe copy
            if (downloadPatches(patchFiles)) {
                havePatchesToApply = true;
            }
        } else {
            patchProblem = false; // once this prevents download we can continue downloading again
        }

        // If no patches were downloaded then retry in an hour.
        if (!havePatchesToApply) {
            handler.downloadFailed();
            HistoryLogger.warning(NAME + ".error.retry");
            synchronized (this) {
                try {
                    // One hour, 60 * 60 * 1000 ms.
                    long waitTime = 3600000L;
                    this.wait(waitTime);
                    // Reaching here with awoken still false means neither start nor stop ended the
                    // wait, so the handler is asked to restart and this worker stops.
                    if (!awoken) {
                        handler.restartDownload();
                        stop();
                    }
                } catch (InterruptedException e) {
                    log.log(Level.WARNING, "Exception waiting in download manager " + e, e);
                } finally {
                    awoken = false;
                }
            }
        } else {
            // On success the worker is stopped first and only then is the handler told the files
            // are ready.
            stop();
            handler.filesDownloaded();
        }
    }

    /**
     * Downloads in iteration order and stops at the first failure; the result is true when at
     * least one patch succeeded, so with three patches where the second fails it returns true with
     * only the first on disk, and false for an empty collection or a failing first patch.
     */
    public boolean downloadPatches(final Collection patchFiles) {
        boolean downloadedFiles = false;
        Iterator iter = patchFiles.iterator();
        while (iter.hasNext()) {
            final PatchFile patchFile = (PatchFile) iter.next();
            if (!downloadPatch(patchFile)) {
                break;
            }
            downloadedFiles = true;
        }
        return downloadedFiles;
    }

    @Override
    protected boolean handleException(Throwable e) {
        log.log(Level.WARNING, "Unexpected Exception running download manager! " + e, e);
        return true; // keep looping
    }

    /**
     * Download a single patch.
     */
    private boolean downloadPatch(final PatchFile patchFile) {
        String urlString = patchFile.getUrl();
        try {
            // The expected checksum is built before any network work so both the existing-file
            // check and the fresh download are compared against it.
            final MD5Value md5 = new MD5Value(patchFile.getMd5Bytes());

            // substitute the requested HOST_PARAM in the url for the real host.
            if (urlString.contains(HOST_PARAM)) {
                String downloadHost = handler.getDownloadHost();
                log.info("Substituting HOST_PARAM=" + HOST_PARAM + " with downloadHost=" + downloadHost
                        + ", urlString=" + urlString);
                // Every occurrence of the placeholder is replaced with the handler's host, so a
                // URL containing it twice has both replaced.
                urlString = urlString.replaceAll(HOST_PARAM_REGEX, downloadHost);
            }

            // The local name comes from the URL path before the guid query is appended, so the
            // query never becomes part of the file name.
            final File file = new File(patchDir + "/" + getFilename(new URL(urlString))); // actual file
            if (file.exists()) {
                if (confirmMD5(file, md5)) {
                    // The file exists and the MD5 checksum is good. Nothing to do here
                    log.fine("Valid patch file already exists...skipping download - file=" + file);
                    return true;
                } else {
                    // The file exists, but the MD5 check failed. The file is bad
                    // Delete the file and continue
                    log.info("MD5 checksum failed for existing downloaded patch...deleting - file=" + file);
                    file.delete();
                }
            }

            // The code only gets here if the file is either not found
            // or its MD5 check failed, so re-download from the URL

            // Hold on to the actual file name until we're sure we got
            // the whole good thing
            File tmpFile = new File(file + TMP); // download to temp

            // guid is added as the first or as an extra query parameter depending on whether the
            // URL already has a query string.
            if (urlString.contains("?")) {
                urlString += "&guid=" + handler.getGuid();
            } else {
                urlString += "?guid=" + handler.getGuid();
            }

            log.info("Downloading patch from " + urlString);
            // WGet returns the file it wrote, and that returned file is what gets checked and
            // renamed.
            tmpFile = WGet.download(new URL(urlString), tmpFile);

            if (confirmMD5(tmpFile, md5)) {
                // Rename filename.tmp to filename. This ensures
                // that if things blow up in patch application for the
                // last patch, we don't have to re-download it
                tmpFile.renameTo(file);
                HistoryLogger.info(NAME + ".complete", ver(patchFile));
                return true;
            } else {
                // MD5 check failed. Delete the downloaded file and return
                if (tmpFile != null) {
                    tmpFile.delete();
                }
                HistoryLogger.warning(NAME + ".error.verification", ver(patchFile));
                return false;
            }
        } catch (MalformedURLException e) {
            log.log(Level.WARNING, "Malformed patch url=" + urlString + ", " + e, e);
            HistoryLogger.warning(NAME + ".error.invalidUrl", ver(patchFile), urlString);
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to download patch. url=" + urlString + ", " + e, e);
            HistoryLogger.warning(NAME + ".error.connectionLost", ver(patchFile));
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unknown exception downloading patches! url=" + urlString + ", " + e, e);
        }

        return false;
    }

    private String ver(final PatchFile patchFile) {
        return CPFormatter.formatVersionNumber(patchFile.getVersion());
    }

    private String getFilename(final URL url) {
        final String file = url.getPath();
        // Keeps the leading slash: a path /patches/5.jar yields /5.jar.
        return file.substring(file.lastIndexOf('/'));
    }

    /**
     * A file that cannot be read counts as a mismatch, so callers delete or reject it.
     */
    private boolean confirmMD5(final File file, final MD5Value expectedMd5) {
        try {
            final MD5Value calculatedMd5 = FileUtility.generateFileChecksum(file);
            return calculatedMd5.equals(expectedMd5);
        } catch (IOException e) {
            log.log(Level.WARNING, "Exception generating patch file checksum! - file=" + file + ", " + e, e);
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("DownloadManager[");
        buffer.append("patchDir = ").append(patchDir);
        buffer.append(", patchFiles = ").append(patchFiles);
        buffer.append(", patchProblem = ").append(patchProblem);
        buffer.append("]");

        return buffer.toString();
    }

    /**
     * Callbacks used by the worker thread: getGuid and getDownloadHost feed URL building, and the
     * other three report how each pass ended.
     */
    public interface IDownloadHandler {
        long getGuid();

        String getDownloadHost();

        public void filesDownloaded();

        public void downloadFailed();

        public void restartDownload();
    }
}
