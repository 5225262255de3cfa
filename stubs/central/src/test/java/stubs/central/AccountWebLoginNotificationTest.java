package stubs.central;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.CPConstant;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.Services;
import com.ixlatra.service.ServiceProcess;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.SendNotificationRequestMessage;
import com.ixlatra.service.ui.message.SetupTwitterRequestMessage;
import com.ixlatra.service.ui.message.SetupTwitterResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.peer.PeerLocation;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stand-in and the service (its own process, from conf/, on free ports), used through the
 * service's UI socket as the desktop uses it (Services), with a user registered at the first try as
 * soon as the service's UI socket takes it: an account change
 * is kept at the stand-in and a licence key is refused; the web login key is the one the stand-in
 * made and keeps; a sample alert is written to the stand-in's notifications.txt, and the client
 * sees the stand-in connected; the client is told the username is the e-mail address; a Twitter
 * set-up carrying the Twitter user's id keeps the screen name.
 */
class AccountWebLoginNotificationTest {

    private static final String USERNAME = "ann@mail.example";

    @TempDir
    static Path dir;

    private static CentralServer central;
    private static ServiceProcess service;
    private static Services services;
    private static final BlockingQueue<IEvent> events = new LinkedBlockingQueue<IEvent>();

    @SuppressWarnings("unchecked")
    private static <T> T next(Class<T> type) throws InterruptedException {
        final long end = System.currentTimeMillis() + 30000;
        for (Object e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
            if (type.isInstance(e)) {
                return (T) e;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static Properties store() throws Exception {
        final Properties props = new Properties();
        try (InputStream in = new FileInputStream(dir.resolve("central/central.properties").toFile())) {
            props.load(in);
        }
        return props;
    }

    @BeforeAll
    static void registerAUser() throws Exception {
        final int cpc = ServiceProcess.freePort();
        central = new CentralServer(new PeerLocation(CentralServer.GUID, Location.LOCALHOST, cpc, true),
                dir.resolve("central").toFile());
        central.start();

        service = new ServiceProcess(dir.resolve("service"), "guid=1500000000000000002\n", null, cpc, "");
        services = service.connect(events, AccountResponseMessage.class, WebLoginKeyResponseMessage.class,
                ComputersMessage.class, UpdateLicenseMessage.class);

        // sent as soon as the UI socket takes it, before the peer layer may have started: it waits for it
        final LoginReceiver login = new LoginReceiver();
        services.sendRequest(new LoginRequestMessage("Ann", "Lee", USERNAME, "secret12", true, null, null),
                new MessageReceiverProxy(login));
        final LoginResponseMessage response = login.responses.poll(60, TimeUnit.SECONDS);
        assertTrue(response != null && response.isSuccess(), "registered: " + response);
    }

    /** Takes the login answer, as the login panel does. */
    public static class LoginReceiver {
        final BlockingQueue<LoginResponseMessage> responses = new LinkedBlockingQueue<LoginResponseMessage>();

        public void receiveMessage(LoginResponseMessage msg) {
            responses.add(msg);
        }
    }

    /** Takes the Twitter set-up answer, as the set-up dialog does. */
    public static class TwitterReceiver {
        public void receiveMessage(SetupTwitterResponseMessage msg) {
            events.add(msg);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        if (services != null) {
            services.stop();
        }
        if (service != null) {
            service.stop();
        }
        if (central != null) {
            central.stop();
        }
    }

    @Test
    void anAccountChangeIsKeptAndALicenceKeyIsRefused() throws Exception {
        final User user = new User();
        user.setUsername(USERNAME);
        user.setFirstName("Annie");
        user.setLastName("Lee");
        user.setEmail("annie@mail.example");
        services.updateAccountInformation(user, null, false);
        assertTrue(next(AccountResponseMessage.class).isSuccess());
        assertEquals("Annie", store().getProperty("user.1.firstName"));
        assertEquals("annie@mail.example", store().getProperty("user.1.email"));

        services.updateAccountInformation(null, "ABCD1234EFGH5678", false);
        assertTrue(next(AccountResponseMessage.class).getErrors().contains(new CPErrors.Error(6001)));
    }

    @Test
    void theDesktopIsToldTheUsernameIsTheEmailAddress() throws Exception {
        events.clear();
        services.getApplicationStatus();
        // so the Account tab shows one field for both and a new address there goes as both
        assertTrue(next(UpdateLicenseMessage.class).getAuthorizeRules().isUsernameIsAnEmail());
    }

    @Test
    void aTwitterSetUpWithTheTwitterUsersIdIsKept() throws Exception {
        events.clear();
        services.sendRequest(new SetupTwitterRequestMessage(783214, "annlee", "token", "secret"),
                new MessageReceiverProxy(new TwitterReceiver()));
        assertTrue(next(SetupTwitterResponseMessage.class).isSuccess());
        assertEquals("annlee", store().getProperty("user.1.twitter"));
    }

    @Test
    void theWebLoginKeyIsTheOneTheStandInMadeAndKeeps() throws Exception {
        services.getWebLoginKey(null);
        final String key = next(WebLoginKeyResponseMessage.class).getKey();
        assertNotNull(key);
        assertEquals(key, store().getProperty("user.1.webLoginKey"));
        services.getWebLoginKey(null);
        assertEquals(key, next(WebLoginKeyResponseMessage.class).getKey());
    }

    @Test
    void aSampleAlertIsWrittenToTheStandInsNotificationsFile() throws Exception {
        events.clear();
        services.getComputers();
        boolean cpcConnected = false;
        for (Computer c : next(ComputersMessage.class).getComputers()) {
            cpcConnected |= c.isCpc() && c.isConnected();
        }
        assertTrue(cpcConnected, "the client sees the central server connected");

        final SendNotificationRequestMessage request = new SendNotificationRequestMessage(
                CPConstant.Notification.BACKUP_ALERT, CPConstant.DeliveryMethod.EMAIL);
        request.addNotificationParam(CPConstant.NotificationParams.BACKUP_STATUS, CPRule.BackupStatus.WARNING);
        services.sendRequest(request, null);
        final Path file = dir.resolve("central/notifications.txt");
        ServiceProcess.await("no notifications.txt", 20, () -> Files.exists(file));
        final String to = store().getProperty("user.1.email", USERNAME);
        assertTrue(Files.readString(file).contains("EMAIL to " + to + ": BACKUP_ALERT WARNING for computer "),
                Files.readString(file));
    }
}
