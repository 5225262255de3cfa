package com.ixlatra.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.events.service.ConnectFailedEvent;
import com.ixlatra.desktop.events.service.ConnectedEvent;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.Location;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The service as the README runs it, as its own process, working in a folder of its own with the
 * defaults of conf/: its ports are free ones (its authority a port nobody listens on), and its
 * identity is the one given, in its own home. A login key makes it a signed-in computer.
 */
public class ServiceProcess {

    public final Path work;
    public final int uiPort;
    private final Process process;

    public ServiceProcess(Path work, String identity, String loginKey) throws Exception {
        this.work = work;
        uiPort = freePort();
        final Path conf = Files.createDirectories(work.resolve("conf"));
        for (String name : new String[] { "default.service.xml", "default.handlers", "service.log.properties" }) {
            Files.copy(new File("conf", name).toPath(), conf.resolve(name));
        }
        Files.writeString(work.resolve("service.xml"), "<config id=\"service\" version=\"1\">"
                + "<location>127.0.0.1:" + freePort() + "</location>"
                + "<serviceUIConfig><servicePort>" + uiPort + "</servicePort></serviceUIConfig>"
                + "<servicePeerConfig><authority><address>127.0.0.1:" + freePort() + "</address></authority>"
                + "</servicePeerConfig></config>");
        final Path id = work.resolve("home/." + CPService.getAppBaseName().toLowerCase() + "/.identity");
        Files.createDirectories(id.getParent());
        Files.writeString(id, identity, StandardCharsets.UTF_8);
        if (loginKey != null) {
            Files.writeString(work.resolve("service.login"), loginKey);
        }
        final String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        process = new ProcessBuilder(java, "-Duser.home=" + work.resolve("home"), "-cp",
                System.getProperty("java.class.path"), CPService.class.getName(), "config=" + work.resolve("service.xml"))
                .directory(work.toFile()).redirectErrorStream(true).redirectOutput(work.resolve("out.log").toFile())
                .start();
    }

    /**
     * The desktop's client of this service, connected once the service listens; the messages of
     * the classes given go to the queue.
     */
    public Services connect(BlockingQueue<IEvent> messages, Class<?>... classes) throws Exception {
        final long end = System.currentTimeMillis() + 60000;
        while (true) {
            final Services services = new Services(Location.LOCALHOST, uiPort);
            services.addListener(messages::add, classes);
            services.addListener(messages::add, ConnectedEvent.class, ConnectFailedEvent.class);
            services.connect();
            if (messages.poll(15, TimeUnit.SECONDS) instanceof ConnectedEvent) {
                return services;
            }
            services.stop();
            assertTrue(System.currentTimeMillis() < end, "the service did not listen on " + uiPort);
            Thread.sleep(500);
        }
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
