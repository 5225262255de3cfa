/*
 * Writes one line per backed-up or retried file to a dedicated "BackupFilesLog" logger through
 * static methods. init must run first: it sets up a rotating UTF-8 file handler from the given
 * parameters. If setup fails, the logger is left null, and from then on every logging method
 * silently does nothing.
 */
package com.ixlatra.service.backup;

import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileBackupRetryEvent;
import com.renrilin.backup.manifest.IBackupFile;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.logging.SimpleFormatter;
import com.renrilin.utils.LangUtils;

import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupFilesLogger {
    private static final Logger log = Logger.getLogger(BackupFilesLogger.class.getName());

    /**
     * Null before init and after a failed init; each logging method checks it.
     */
    private static Logger backupFilesLog;

    public static void init(FileHandlerParams logFileParams) {
        try {
            backupFilesLog = Logger.getLogger("BackupFilesLog");
            // Keeps entries out of parent handlers, so they reach only this file.
            backupFilesLog.setUseParentHandlers(false);
            // remove the old handlers
            Handler[] handlers = backupFilesLog.getHandlers();
            // Removes handlers left by an earlier init, so calling init again swaps the file
            // instead of writing to both.
            for (Handler element : handlers) {
                backupFilesLog.removeHandler(element);
            }
            // add the new handler
            FileHandler handler = new FileHandler(logFileParams.getPattern(), logFileParams.getLimit(), logFileParams.getCount(), logFileParams.isAppend());
            handler.setEncoding("UTF8");
            handler.setLevel(logFileParams.getLevel());
            handler.setFormatter(new SimpleFormatter());
            backupFilesLog.addHandler(handler);
        } catch (Throwable e) {
            DebugException de = new DebugException("Unable to initialize BackupFilesLogger, " + e.toString(), e);
            log.log(Level.WARNING, de.toString(), de);
            backupFilesLog = null;
        }
    }

    /**
     * Writes "<destinationGuid> <msg>" and ignores msg when LangUtils.hasValue rejects it.
     */
    public static void info(long destinationGuid, String msg) {
        if (backupFilesLog != null && LangUtils.hasValue(msg)) {
            backupFilesLog.info("" + destinationGuid + " " + msg);
        }
    }

    /**
     * Writes "<targetId> <fileId> <sourcePath>" at INFO; a null event is ignored.
     */
    public static void info(FileBackupDoneEvent event) {
        if (backupFilesLog != null && event != null) {
            IBackupFile backupFile = event.getFileVersion().getBackupFile();
            String msg = "" + event.getBackupEntity().getTargetId() + " " + backupFile.getFileId() + " " + backupFile.getSourcePath();
            backupFilesLog.info(msg);
        }
    }

    public static void warning(long destinationGuid, String msg) {
        if (backupFilesLog != null && LangUtils.hasValue(msg)) {
            backupFilesLog.warning("" + destinationGuid + " " + msg);
        }
    }

    /**
     * Uses the same line format as the done event, at WARNING, taking the file directly from the
     * retry event.
     */
    public static void warning(FileBackupRetryEvent event) {
        if (backupFilesLog != null && event != null) {
            IBackupFile backupFile = event.getBackupFile();
            String msg = "" + event.getBackupEntity().getTargetId() + " " + backupFile.getFileId() + " " + backupFile.getSourcePath();
            backupFilesLog.warning(msg);
        }
    }

}
