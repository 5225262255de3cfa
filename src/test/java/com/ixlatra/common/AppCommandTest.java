/*
 * Feeds AppCommand.runAll comma-separated batches of log and show.stats commands and checks the
 * java.util.logging levels they leave behind. The loggers it touches are fields, and each is set
 * back to an inherited level after each test.
 */
package com.ixlatra.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * How a command batch (the command-line "command", the console client's CommandMessage) is split and run:
 * commas between commands, spaces between arguments, and a command that fails on its argument is logged while
 * the rest of the batch still runs.
 */
class AppCommandTest {

    // held here so that the levels the batch sets are not lost with a collected logger
    private final Logger a = Logger.getLogger(AppCommandTest.class.getName() + ".a");
    private final Logger b = Logger.getLogger(AppCommandTest.class.getName() + ".b");
    private final Logger backupStats = Logger.getLogger(BackupStats.class.getName());
    private final Logger scanStats = Logger.getLogger(ScanStats.class.getName());

    private final AppCommand command = new AppCommand(null) {
    };

    @AfterEach
    void resetLevels() {
        for (Logger logger : new Logger[] { a, b, backupStats, scanStats }) {
            // A null level makes the logger inherit from its parent again.
            logger.setLevel(null);
        }
    }

    @Test
    void aBatchRunsEachCommandWithItsArgumentsAndGoesOnAfterABadOne() {
        final Level root = Logger.getLogger("").getLevel();

        // Traced: "BOGUS" is no level, so that command fails and a is untouched; extra spaces and
        // lowercase "fine" still set FINE; "800" parses as the numeric value of INFO; a bare "log"
        // and then "show.stats" follow, the latter setting both stats loggers to FINER.
        command.runAll("log " + a.getName() + " BOGUS, log  " + a.getName() + " fine ,log " + b.getName()
                + " 800,log,show.stats");
        assertEquals(Level.FINE, a.getLevel());
        assertEquals(Level.INFO, b.getLevel());
        assertEquals(Level.FINER, backupStats.getLevel());
        assertEquals(Level.FINER, scanStats.getLevel());

        // show.stats with an argument sets that level; "NONE" is no level, so b keeps INFO.
        command.runAll("show.stats warning,log " + b.getName() + " NONE,log " + a.getName());
        assertEquals(Level.WARNING, scanStats.getLevel());
        assertEquals(Level.INFO, b.getLevel());
        // neither "log" without arguments nor "log <name>" (read as a level) touched the root logger
        assertEquals(root, Logger.getLogger("").getLevel());
    }
}
