/*
 * Runs CPService inside the test JVM on free ports, with a config from ServiceProcess that keeps
 * logs, model and cache in target/CPServiceTest. user.home is switched to a folder holding a
 * written identity before the service starts. The test then checks the identity's guid, the model
 * and log files and both listening sockets. After that it runs ConsoleApp twice as separate JVMs
 * and waits for the service's state to show each batch ran. The finally block cleans up the
 * service, then puts back user.home and the logging config, and removes bin/vars.sh and bin only
 * when the test created them.
 */
package com.ixlatra.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.service.ui.client.ConsoleApp;
import com.renrilin.xml.XmlTool;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The service as main starts it (config, log, identity, model, UI and peer sockets) on free ports, and the
 * console client, run as the README runs it, whose commands the service carries out. Config, model, logs and
 * the identity stay in target/CPServiceTest (the identity is read from user.home first). Not a temp folder: the
 * service's shutdown hook saves the model there again when the JVM ends. The service's own bin/vars.sh in the
 * working folder is removed again.
 */
class CPServiceTest {

    /**
     * A logger name of this class alone, so setting its level through the console touches no other
     * logger.
     */
    private static final String PROBE = CPServiceTest.class.getName() + ".probe";

    private final Path dir = Path.of("target", CPServiceTest.class.getSimpleName()).toAbsolutePath();

    /**
     * Each command is a separate argument after host:port; the client runs in the current working
     * folder, and its output goes to console.txt. It must end within 60 seconds with exit code 0.
     */
    private void console(int uiPort, String... commands) throws Exception {
        final List<String> args = new ArrayList<String>(List.of(ConsoleApp.class.getName(), "127.0.0.1:" + uiPort));
        args.addAll(List.of(commands));
        final Process p = ServiceProcess.java(Path.of("").toAbsolutePath(), dir.resolve("console.txt"),
                args.toArray(new String[0]));
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "console client did not end");
        assertEquals(0, p.exitValue());
    }

    @Test
    void startsOnItsPortsAndRunsTheConsoleClientsCommands() throws Exception {
        // The folder is emptied first, so files from an earlier run (model, logs, identity) cannot
        // satisfy the checks.
        ServiceProcess.delete(dir);
        Files.createDirectories(dir);
        final int ui = ServiceProcess.freePort();
        final int peer = ServiceProcess.freePort();
        final String d = dir.toString();
        // A third free port is the authority's.
        Files.writeString(dir.resolve("service.xml"), ServiceProcess.config(peer, ui, ServiceProcess.freePort(),
                ServiceProcess.inFolder(dir, "")));
        // This guid is the one checked by getGuid below.
        ServiceProcess.writeIdentity(dir.resolve("home"), "guid=4242000000000000042\n");

        // A relative path, so it names bin/vars.sh in the test's working folder; the flags record
        // what existed, so cleanup removes only what the service made.
        final File vars = new File("bin/vars.sh");
        final boolean hadVars = vars.exists();
        final boolean hadBin = vars.getParentFile().exists();
        final String userHome = System.getProperty("user.home");
        // Set before start, so the service reads the identity written under d/home.
        System.setProperty("user.home", d + "/home");
        final CPService service = new CPService();
        try {
            XmlTool.useInternalDocumentBuilderFactory();
            service.start(new String[] { "config=" + d + "/service.xml" });

            assertEquals(4242000000000000042L, service.getGuid());
            assertTrue(new File(d, "service.model").exists());
            assertTrue(new File(d, "log/service.log").exists());
            // Each connect throws unless something listens on that port, so opening and closing a
            // socket proves the port is bound.
            new Socket("127.0.0.1", ui).close();
            new Socket("127.0.0.1", peer).close();

            // a bad level is logged and the rest of the batch still runs; with no user activity watcher (Linux)
            // auto.idle leaves the backup idle, as it starts
            final Logger probe = Logger.getLogger(PROBE);
            console(ui, "log " + PROBE + " BOGUS", "log " + PROBE + " fine", "auto.idle", "pause 5");
            // The console client exits once its commands are sent, and the service carries them
            // out on its own, so the test polls. A FINE level proves the second log command ran
            // after the bad one, and a resume time above 0 proves pause ran.
            ServiceProcess.await("log and pause ran", 20, () -> Level.FINE.equals(probe.getLevel())
                    && service.getBackupController().getBackupStatsSummary().getResumeSystemTime() > 0);
            assertTrue(Files.readString(dir.resolve("log/service.log")).contains("Bad level \"BOGUS\""));
            assertTrue(service.getBackupController().isIdle(), "auto.idle made the backup active");

            console(ui, "resume");
            // A resume time of 0 again shows the resume command cancelled the pause.
            ServiceProcess.await("resume ran", 20,
                    () -> service.getBackupController().getBackupStatsSummary().getResumeSystemTime() == 0);
        } finally {
            // Cleanup runs first, then user.home comes back and LogManager rereads its
            // configuration, undoing the log setup the service did in this JVM.
            service.cleanup();
            System.setProperty("user.home", userHome);
            LogManager.getLogManager().readConfiguration();
            if (!hadVars) {
                vars.delete();
            }
            if (!hadBin) {
                vars.getParentFile().delete();
            }
        }
    }
}
