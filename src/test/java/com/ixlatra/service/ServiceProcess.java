/*
 * Runs the service as a separate JVM working in a folder of its own. The constructor finds the
 * repository's conf folder by walking up from the working folder, copies three default files into
 * the work folder, writes service.xml, the identity and an optional login key, then starts the
 * process. The same config, identity and java helpers are static, so CPServiceTest uses them for
 * an in-process service. connect retries until a desktop client gets a ConnectedEvent, and stop
 * and restart reuse the same folder and service.xml.
 */
package com.ixlatra.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.events.service.ConnectFailedEvent;
import com.ixlatra.desktop.events.service.ConnectedEvent;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.Location;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The service as the README runs it, as its own process, working in a folder of its own with the
 * defaults of the repository's conf/: its ports are free ones, its authority the port given (else
 * a port nobody listens on), and its identity is the one given, in its own home. A login key makes
 * it a signed-in computer. Also the ways the tests that run it share: free ports, a JVM of their
 * class path, deleting a folder and waiting.
 */
public class ServiceProcess {

    /**
     * The work folder holds conf/, service.xml, home/, out.log and, when a login key is given,
     * service.login.
     */
    public final Path work;
    /**
     * Chosen once, before service.xml is written, so restart comes back on the same UI port and
     * connect uses it.
     */
    public final int uiPort;
    private Process process;

    public ServiceProcess(Path work, String identity, String loginKey) throws Exception {
        this(work, identity, loginKey, freePort(), "");
    }

    /** With its authority on the given port; config holds more elements of its config (see inFolder). */
    public ServiceProcess(Path work, String identity, String loginKey, int authority, String config) throws Exception {
        this.work = work;
        uiPort = freePort();
        Path root = Path.of("").toAbsolutePath();
        // This walks up from the working folder to the nearest ancestor that has a conf folder.
        while (!Files.isDirectory(root.resolve("conf"))) {
            root = root.getParent();
        }
        final Path conf = Files.createDirectories(work.resolve("conf"));
        for (String name : new String[] { "default.service.xml", "default.handlers", "service.log.properties" }) {
            Files.copy(root.resolve("conf").resolve(name), conf.resolve(name));
        }
        // The peer port is a fresh free port and is not kept; only the UI port is needed by
        // callers.
        Files.writeString(work.resolve("service.xml"), config(freePort(), uiPort, authority, config));
        writeIdentity(work.resolve("home"), identity);
        // With a null loginKey no service.login is written, and the service starts as a computer
        // that is not signed in.
        if (loginKey != null) {
            Files.writeString(work.resolve("service.login"), loginKey);
        }
        process = start();
    }

    private Process start() throws IOException {
        // -Duser.home comes before the main class name, so it sets a JVM property and makes the
        // service read the identity under work/home.
        return java(work, work.resolve("out.log"), "-Duser.home=" + work.resolve("home"), CPService.class.getName(),
                "config=" + work.resolve("service.xml"));
    }

    /** Stops the service and starts it again in its folder, as the console's restart does. */
    public void restart() throws Exception {
        // stop waits for the old process to end, and the restarted one reads the same service.xml,
        // so it comes up on the same ports.
        stop();
        process = start();
    }

    /** The service's config over the defaults: its peer and UI ports, its authority and more elements. */
    public static String config(int peer, int ui, int authority, String more) {
        return "<config id=\"service\" version=\"1\">"
                + "<location>127.0.0.1:" + peer + "</location>"
                + "<serviceUIConfig><servicePort>" + ui + "</servicePort></serviceUIConfig>"
                + "<servicePeerConfig><authority><address>127.0.0.1:" + authority + "</address></authority>"
                + "</servicePeerConfig>" + more + "</config>";
    }

    /**
     * Config elements that keep the service's logs, cache and manifests in the (absolute) folder d;
     * backupConfig holds more elements of its backupConfig.
     */
    public static String inFolder(Path d, String backupConfig) {
        // An unfinished fileHandler tag that each use completes with a file name and a closing
        // quote; for d = /w, service.log gets pattern "/w/log/service.log". Each handler keeps one
        // file of at most 10485760 bytes (10 MiB) and appends.
        final String log = "<fileHandler append=\"true\" count=\"1\" level=\"ALL\" limit=\"10485760\" pattern=\"" + d
                + "/log/";
        return "<serviceLog>" + log + "service.log\"/></serviceLog>"
                + "<historyLog>" + log + "history.log\"/></historyLog>"
                + "<serviceBackupConfig>"
                + "<backupFilesLog>" + log + "backup_files.log\"/></backupFilesLog>"
                + "<restoreFilesLog>" + log + "restore_files.log\"/></restoreFilesLog>"
                + "<backupConfig><cachePath>" + d + "/cache</cachePath><manifestPath>" + d + "/manifest</manifestPath>"
                + backupConfig + "</backupConfig></serviceBackupConfig>";
    }

    /** The identity the service reads first: the one in its home. */
    public static void writeIdentity(Path home, String identity) throws IOException {
        // The file is home/.<app base name in lower case>/.identity; its parent folders are
        // created first.
        final Path id = home.resolve("." + CPService.getAppBaseName().toLowerCase() + "/.identity");
        Files.createDirectories(id.getParent());
        Files.writeString(id, identity, StandardCharsets.UTF_8);
    }

    /**
     * The desktop's client of this service, connected once the service listens; the messages of
     * the classes given go to the queue. Each attempt waits for its own connect events.
     */
    public Services connect(BlockingQueue<IEvent> messages, Class<?>... classes) throws Exception {
        // One 60-second budget covers all attempts; each attempt may wait another 15 seconds for
        // its events.
        final long end = System.currentTimeMillis() + 60000;
        while (true) {
            final Services services = new Services(Location.LOCALHOST, uiPort);
            // The caller's listener is added before connect, so no message the service sends at
            // once is missed.
            services.addListener(messages::add, classes);
            final BlockingQueue<IEvent> attempt = new LinkedBlockingQueue<IEvent>();
            // Each attempt has its own queue, so connect events left from a failed attempt cannot
            // be taken for this one's.
            services.addListener(attempt::add, ConnectedEvent.class, ConnectFailedEvent.class);
            services.connect();
            // poll returns null after 15 seconds, which is not a ConnectedEvent, so silence counts
            // as a failed attempt.
            if (attempt.poll(15, TimeUnit.SECONDS) instanceof ConnectedEvent) {
                return services;
            }
            // A failed client is stopped before the next one is made; the deadline is checked only
            // after a failure, so the last attempt may start just before it.
            services.stop();
            assertTrue(System.currentTimeMillis() < end, "the service did not listen on " + uiPort);
            Thread.sleep(500);
        }
    }

    public void stop() throws InterruptedException {
        // The result of waitFor is not checked, so stop returns after at most 30 seconds whether
        // or not the process has ended.
        process.destroy();
        process.waitFor(30, TimeUnit.SECONDS);
    }

    /** A JVM with the tests' class path, working in the folder given, its output going to out. */
    public static Process java(Path work, Path out, String... args) throws IOException {
        // The same java binary and class path as the test JVM, so the child can load the service
        // and the console client.
        final List<String> cmd = new ArrayList<String>(List.of(new File(System.getProperty("java.home"), "bin/java")
                .getPath(), "-cp", System.getProperty("java.class.path")));
        cmd.addAll(List.of(args));
        // Standard error is merged into standard output, and both go to the out file.
        return new ProcessBuilder(cmd).directory(work.toFile()).redirectErrorStream(true).redirectOutput(out.toFile())
                .start();
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port; the socket is closed before the number is returned,
        // so the port is only free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Deletes the folder, if there is one, with all in it. */
    public static void delete(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (var files = Files.walk(dir)) {
                // Reverse order puts deeper paths before their parents, so each folder is empty by
                // the time it is deleted; results of delete are not checked.
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    /** Waits until the condition holds, failing with what once the seconds are up. */
    public static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        // seconds * 1000L is computed as a long, so large second counts cannot overflow int.
        final long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only while the condition is false, so a condition met late
            // still passes.
            assertTrue(System.currentTimeMillis() < end, what);
            Thread.sleep(100);
        }
    }
}
