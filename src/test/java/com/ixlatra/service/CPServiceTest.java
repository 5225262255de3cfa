package com.ixlatra.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.service.ui.client.ConsoleApp;
import com.renrilin.xml.XmlTool;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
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

    private static final String PROBE = CPServiceTest.class.getName() + ".probe";

    private final Path dir = Path.of("target", CPServiceTest.class.getSimpleName()).toAbsolutePath();

    private void deleteDir() throws Exception {
        if (Files.exists(dir)) {
            try (var files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, what);
            Thread.sleep(100);
        }
    }

    private void console(int uiPort, String... commands) throws Exception {
        final List<String> cmd = new ArrayList<String>(List.of(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                ConsoleApp.class.getName(), "127.0.0.1:" + uiPort));
        cmd.addAll(List.of(commands));
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(dir.resolve("console.txt").toFile()).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "console client did not end");
        assertEquals(0, p.exitValue());
    }

    @Test
    void startsOnItsPortsAndRunsTheConsoleClientsCommands() throws Exception {
        deleteDir();
        Files.createDirectories(dir);
        final int ui = freePort();
        final int peer = freePort();
        final String d = dir.toString();
        final String log = "<fileHandler append=\"true\" count=\"1\" level=\"ALL\" limit=\"1048576\" pattern=\"" + d + "/log/";
        Files.writeString(dir.resolve("service.xml"), "<config id=\"service\" version=\"1\">"
                + "<location>127.0.0.1:" + peer + "</location>"
                + "<serviceLog>" + log + "service.log\"/></serviceLog>"
                + "<historyLog>" + log + "history.log\"/></historyLog>"
                + "<serviceUIConfig><servicePort>" + ui + "</servicePort></serviceUIConfig>"
                + "<servicePeerConfig><authority><address>127.0.0.1:" + freePort() + "</address></authority>"
                + "</servicePeerConfig><serviceBackupConfig>"
                + "<backupFilesLog>" + log + "backup_files.log\"/></backupFilesLog>"
                + "<restoreFilesLog>" + log + "restore_files.log\"/></restoreFilesLog>"
                + "<backupConfig><cachePath>" + d + "/cache</cachePath><manifestPath>" + d + "/manifest</manifestPath>"
                + "</backupConfig></serviceBackupConfig></config>");
        final Path identity = dir.resolve("home/." + CPService.getAppBaseName().toLowerCase() + "/.identity");
        Files.createDirectories(identity.getParent());
        Files.writeString(identity, "guid=4242000000000000042\n");

        final File vars = new File("bin/vars.sh");
        final boolean hadVars = vars.exists();
        final boolean hadBin = vars.getParentFile().exists();
        final String userHome = System.getProperty("user.home");
        System.setProperty("user.home", d + "/home");
        final CPService service = new CPService();
        try {
            XmlTool.useInternalDocumentBuilderFactory();
            service.start(new String[] { "config=" + d + "/service.xml" });

            assertEquals(4242000000000000042L, service.getGuid());
            assertTrue(new File(d, "service.model").exists());
            assertTrue(new File(d, "log/service.log").exists());
            new Socket("127.0.0.1", ui).close();
            new Socket("127.0.0.1", peer).close();

            // a bad level is logged and the rest of the batch still runs; with no user activity watcher (Linux)
            // auto.idle leaves the backup idle, as it starts
            final Logger probe = Logger.getLogger(PROBE);
            console(ui, "log " + PROBE + " BOGUS", "log " + PROBE + " fine", "auto.idle", "pause 5");
            await("log and pause ran", () -> Level.FINE.equals(probe.getLevel())
                    && service.getBackupController().getBackupStatsSummary().getResumeSystemTime() > 0);
            assertTrue(Files.readString(dir.resolve("log/service.log")).contains("Bad level \"BOGUS\""));
            assertTrue(service.getBackupController().isIdle(), "auto.idle made the backup active");

            console(ui, "resume");
            await("resume ran", () -> service.getBackupController().getBackupStatsSummary().getResumeSystemTime() == 0);
        } finally {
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
