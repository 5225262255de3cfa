/*
 * Writes restore events, each prefixed with the destination guid, to a dedicated java.util.logging
 * file logger that init configures. init may be called again to switch files: it closes and
 * removes the earlier handlers before adding a new FileHandler. If any step fails, the logger
 * field is set back to null, and info and warning then drop their messages silently.
 */
package com.ixlatra.service.backup;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.logging.SimpleFormatter;
import com.renrilin.utils.LangUtils;

import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helper writing restore lines to a dedicated log, the restore counterpart of BackupFilesLogger. Every method
 * does nothing until init succeeds, and again after a failed init.
 */
public class RestoreFilesLogger {
    private static final Logger log = Logger.getLogger(RestoreFilesLogger.class.getName());

    private static Logger restoreFilesLog;

    public static void init(FileHandlerParams logFileParams) {
        try {
            // Assigned before the setup below, which can fail; the catch resets it to null so a
            // half-configured logger is never written to.
            restoreFilesLog = Logger.getLogger("RestoreFilesLog");
            // Entries go only to this file, not to the parent/root handlers.
            restoreFilesLog.setUseParentHandlers(false);
            // remove the old handlers
            Handler[] handlers = restoreFilesLog.getHandlers();
            for (Handler element : handlers) {
                restoreFilesLog.removeHandler(element);
                element.close();
            }
            // add the new handler
            FileHandler handler = new FileHandler(logFileParams.getPattern(), logFileParams.getLimit(),
                    logFileParams.getCount(), logFileParams.isAppend());
            handler.setEncoding("UTF8");
            handler.setLevel(logFileParams.getLevel());
            handler.setFormatter(new SimpleFormatter());
            restoreFilesLog.addHandler(handler);
        } catch (Throwable e) {
            DebugException de = new DebugException("Unable to initialize RestoreFilesLogger, " + e.toString(), e);
            log.log(Level.WARNING, de.toString(), de);
            restoreFilesLog = null;
        }
    }

    public static void info(long destinationGuid, String msg) {
        // Null or empty messages are skipped; guid 42 with msg "done" gives the line "42 done".
        if (restoreFilesLog != null && LangUtils.hasValue(msg)) {
            restoreFilesLog.info("" + destinationGuid + " " + msg);
        }
    }

    public static void warning(long destinationGuid, String msg) {
        if (restoreFilesLog != null && LangUtils.hasValue(msg)) {
            restoreFilesLog.warning("" + destinationGuid + " " + msg);
        }
    }
}
