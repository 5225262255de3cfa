package stubs.central;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ServiceProcess;
import com.ixlatra.service.ui.client.ServiceClient;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;
import com.renrilin.peer.PeerLocation;
import com.renrilin.utils.SystemProperty;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The stand-in with a service in its own process (the repository's conf/, free ports, an identity file of its
 * own): the config the service stores at its first sign-in comes back dated, so backup paths set afterwards in
 * the service's local config (conf/my.service.xml) stay when the service signs in again, as the configs match.
 */
class ConfigAtSignInTest {

    private static final String USER = "ann@example.org", PASSWORD = "secret12";

    /** Not a temp folder: the config is not saved under a path that holds "junit". */
    private final Path dir = Path.of("target", ConfigAtSignInTest.class.getSimpleName()).toAbsolutePath();

    @Test
    void backupPathsOfTheLocalConfigStayAtTheNextSignIn() throws Exception {
        ServiceProcess.delete(dir);
        final int centralPort = ServiceProcess.freePort(), uiPort = ServiceProcess.freePort();
        final CentralServer central = new CentralServer(new PeerLocation(CentralServer.GUID, "127.0.0.1", centralPort, true),
                dir.resolve("central").toFile());
        central.start();
        final Path work = Files.createDirectories(dir.resolve("service/conf")).getParent();
        for (String name : new String[] { "default.service.xml", "default.handlers", "service.log.properties" }) {
            Files.copy(new File("../../conf", name).toPath(), work.resolve("conf").resolve(name));
        }
        final Path identity = work.resolve(".identity");
        Files.writeString(identity, "guid=2300000000000000010\n");
        Files.writeString(work.resolve("conf/service.xml"), "<config id=\"service\" version=\"1\">"
                + "<location>127.0.0.1:" + ServiceProcess.freePort() + "</location>"
                + "<serviceUIConfig><servicePort>" + uiPort + "</servicePort></serviceUIConfig>"
                + "<servicePeerConfig><authority><address>127.0.0.1:" + centralPort + "</address></authority>"
                + "<identityFile>" + identity + "</identityFile></servicePeerConfig></config>");
        final Path my = work.resolve("conf/my.service.xml");
        final String source = Files.createDirectories(dir.resolve("source")).toString();
        Process service = null;
        try {
            service = start(work, uiPort);
            signIn(uiPort, true);
            stop(service);

            // the user selects a folder in the local config while the service is stopped
            Files.writeString(my, Files.readString(my).replaceFirst("<paths [^>]*/>",
                    "<paths os=\"Linux\"><path include=\"" + source + "/\"/></paths>"));
            service = start(work, uiPort);
            signIn(uiPort, false);
            assertTrue(Files.readString(my).contains("<path include=\"" + source + "/\"/>"), Files.readString(my));
        } finally {
            if (service != null) {
                stop(service);
            }
            central.stop();
        }
    }

    /** The service as its main starts it, in the development environment, which takes the identity file setting. */
    private Process start(Path work, int uiPort) throws Exception {
        final Process p = ServiceProcess.java(work, work.resolve("out.log"), "-D" + SystemProperty.BUILD_ENV + "=dev",
                "-Duser.home=" + work, CPService.class.getName(), "config=" + work.resolve("conf/service.xml"));
        final long end = System.currentTimeMillis() + 90_000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", uiPort)) {
                return p;
            } catch (Exception e) {
                assertTrue(p.isAlive() && System.currentTimeMillis() < end, "service did not open its UI port");
                Thread.sleep(200);
            }
        }
    }

    private static void stop(Process service) throws Exception {
        service.destroy();
        service.waitFor(60, TimeUnit.SECONDS);
    }

    /** Public, as the session calls its methods by reflection; the service's other messages are not looked at. */
    public static class Receiver implements IClientReceiver {
        final CountDownLatch connected = new CountDownLatch(1);

        public void connected() {
            connected.countDown();
        }

        public void disconnected() {
        }

        public void receiveMessage(Message message) {
        }
    }

    /** Signs in (or registers) through the service's UI socket, as the desktop's login panel does. */
    private static void signIn(int uiPort, boolean register) throws Exception {
        final Receiver receiver = new Receiver();
        final ServiceClient client = new ServiceClient("test", receiver, new Location("127.0.0.1", uiPort));
        try {
            client.connect(IServiceMessage.class);
            assertTrue(receiver.connected.await(30, TimeUnit.SECONDS), "connected to the service");
            final BlockingQueue<IMessage> responses = new LinkedBlockingQueue<IMessage>();
            // as soon as the UI socket takes it: the service waits for its peer layer to reach the central server
            client.sendRequest(new LoginRequestMessage("Ann", "Lee", USER, PASSWORD, register, "", null),
                    (IMessageReceiver) responses::add, null);
            final LoginResponseMessage response = (LoginResponseMessage) responses.poll(90, TimeUnit.SECONDS);
            assertNotNull(response, "login answer");
            assertTrue(response.isSuccess(), "" + response);
        } finally {
            client.stop();
        }
    }
}
