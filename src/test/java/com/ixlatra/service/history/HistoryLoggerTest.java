/*
 * Checks that HistoryLogger.getFile, given the same pattern the logger was set up with, returns
 * the file that holds a logged entry. It uses a handler that keeps two numbered files. Logging is
 * set up with the temp folder's pattern, and the finally block resets it to null.
 */
package com.ixlatra.service.history;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.logging.FileHandlerParams;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The history file the desktop's history request reads (HistoryLogger.getFile) is the one the history log writes,
 * also when the log keeps more than one file and so numbers them.
 */
class HistoryLoggerTest {

    @TempDir
    Path dir;

    @Test
    void theHistoryFileOfANumberedLogHoldsItsEntries() throws Exception {
        final String pattern = dir.resolve("log/history.log").toString();
        // The arguments are the pattern, a limit of 512 KiB per file, a count of 2 files and
        // appending; a count above 1 is what makes the handler number its files.
        HistoryLogger.init(new FileHandlerParams(pattern, 512 * 1024, 2, true));
        try {
            HistoryLogger.info("!an entry");
            final File file = HistoryLogger.getFile(pattern);
            assertTrue(file.exists(), file.toString());
            // The entry was logged as "!an entry", and the check looks for " an entry" with a
            // leading space.
            assertTrue(Files.readString(file.toPath()).contains(" an entry"), Files.readString(file.toPath()));
        } finally {
            // The logger is static, so it is reset in finally, which keeps it from holding the
            // temp file for later tests.
            HistoryLogger.init(null);
        }
    }
}
