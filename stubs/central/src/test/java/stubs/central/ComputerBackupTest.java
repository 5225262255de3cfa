package stubs.central;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.ServiceProcess;
import com.ixlatra.service.ui.client.ServiceClient;
import com.ixlatra.service.ui.message.AbstractBackupStatsMessage;
import com.ixlatra.service.ui.message.AddRestoreMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.SaveDestinationMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;
import com.renrilin.peer.PeerLocation;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.io.path.PathSet;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Two services (own ports, home, identity and working folder) signed in at the stand-in as the same user; the
 * first one starts backing up to the second as the desktop's Destinations > Computers does, and the backup
 * completes with no connect request from the desktop: the peer network connects the computers of the social
 * network by itself. Then the first one deletes it as the desktop's Delete Computer does: neither computer holds
 * that backup any more, and the first one no longer lists it. A computer that also backs up to a folder archive
 * backs up to the other computer once, and every file restores. A source restarted while its
 * destination is offline keeps the last backup time and warns. Everything stays in target/ComputerBackupTest (not a
 * temp folder, which the backup leaves out).
 */
class ComputerBackupTest {

    private final Path dir = Path.of("target", getClass().getSimpleName()).toAbsolutePath();
    private final List<ServiceProcess> services = new ArrayList<ServiceProcess>();
    private int port;
    private CentralServer central;

    @BeforeEach
    void startCentral() throws Exception {
        ServiceProcess.delete(dir);
        port = ServiceProcess.freePort();
        central = new CentralServer(new PeerLocation(CentralServer.GUID, "127.0.0.1", port, true),
                dir.resolve("central").toFile());
        central.start();
    }

    @AfterEach
    void stop() throws Exception {
        for (ServiceProcess p : services) {
            p.stop();
        }
        central.stop();
    }

    /** The service's UI socket, as the desktop talks to it. */
    public static class Client implements IClientReceiver {
        final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
        final CountDownLatch up = new CountDownLatch(1);
        final ServiceClient client;

        Client(int port) throws Exception {
            final long end = System.currentTimeMillis() + 60000;
            while (true) {
                try {
                    new Socket("127.0.0.1", port).close();
                    break;
                } catch (Exception e) {
                    assertTrue(System.currentTimeMillis() < end, "service on " + port + " did not start");
                    Thread.sleep(500);
                }
            }
            client = new ServiceClient("CPD", this, new Location("127.0.0.1", port));
            client.connect(IServiceMessage.class);
            assertTrue(up.await(60, TimeUnit.SECONDS), "not connected to the service on " + port);
        }

        public void connected() { up.countDown(); }
        public void disconnected() { }
        public void receiveMessage(Message message) { received.add(message); }

        <T> T next(Class<T> type) throws InterruptedException {
            final long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end) {
                final Message m = received.poll(1, TimeUnit.SECONDS);
                if (type.isInstance(m)) {
                    return type.cast(m);
                }
            }
            throw new AssertionError("no " + type.getSimpleName());
        }

        /** Whether the service still answers the stats requests with the backup's stats (before its answer to a ping). */
        boolean holds(long sourceGuid, long targetGuid) throws InterruptedException {
            received.clear();
            client.getBackupStats();
            client.getSourceBackupStats();
            client.ping("stats");
            boolean held = false;
            for (Message m = next(Message.class); !(m instanceof PingResponseMessage); m = next(Message.class)) {
                if (m instanceof AbstractBackupStatsMessage) {
                    final BackupStats s = ((AbstractBackupStatsMessage) m).getBackupStats();
                    held |= s.getSourceId() == sourceGuid && s.getTargetId() == targetGuid;
                }
            }
            return held;
        }

        /** Whether the service's computers (as the desktop's lists show them) still hold the computer. */
        boolean lists(long guid) throws InterruptedException {
            received.clear();
            client.getComputers(false);
            return next(ComputersMessage.class).getComputers().stream().anyMatch(c -> c.getGuid() == guid);
        }

        void login(boolean register) throws InterruptedException {
            client.sendRequest(new LoginRequestMessage("First", "Last", "user@example.com", "secret", register, null,
                    null));
            final LoginResponseMessage response = next(LoginResponseMessage.class);
            assertTrue(response.isSuccess(), "login " + response);
        }
    }

    /** A service as the README starts it, in its own working folder, backing up its data/ folder. */
    private int startService(String name, long guid, int authority) throws Exception {
        final Path d = dir.resolve(name);
        Files.createDirectories(d.resolve("data"));
        Files.write(d.resolve("data/a.bin"), new byte[100000]);
        final ServiceProcess service = new ServiceProcess(d, "guid=" + guid + "\n", null, authority,
                ServiceProcess.inFolder(d, "<backupPaths><pathset><paths os=\"Linux\"><path include=\"" + d
                        + "/data/\"/></paths></pathset></backupPaths>"));
        services.add(service);
        return service.uiPort;
    }

    /** The desktop saves the other computer as a destination, or deletes it (a clone with the deleted flag). */
    private static void save(Client client, long guid, boolean delete) throws InterruptedException {
        client.client.getComputers(false);
        for (Computer c : client.next(ComputersMessage.class).getComputers()) {
            if (c.getGuid() == guid) {
                final Computer updated = (Computer) c.clone();
                updated.setTarget(true);
                updated.setDeleted(delete);
                client.client.sendRequest(new SaveDestinationMessage(guid, updated, null));
                assertTrue(client.next(SaveDestinationResponseMessage.class).isSuccess(), "saved " + updated);
            }
        }
    }

    @Test
    void backupToAnotherComputerOfTheUserCompletesWithoutAConnectRequestAndStopsOnDelete() throws Exception {
        final long target = 1700000000000000002L;
        final Client source = new Client(startService("source", 1700000000000000001L, port));
        final Client destination = backedUpTo(source, target);
        assertTrue(new File(dir.toFile(), "destination/manifest/1700000000000000001").isDirectory(),
                "the source's archive at the destination");

        // the destination tells the source it is not ready, as its sign-out does (the console's backup.notReady)
        destination.client.sendCommand("backup.notReady 1700000000000000001 " + target + " DISABLED");
        stats(source, target, "the destination is not seen not ready", s -> !s.isBackupReady());
        // Destinations > Computers > the other computer > Delete Computer
        save(source, target, true);
        final long deleted = System.currentTimeMillis() + 60000;
        while (source.holds(1700000000000000001L, target) || destination.holds(1700000000000000001L, target)
                || source.lists(target)) {
            assertTrue(System.currentTimeMillis() < deleted, "the deleted destination is still held or listed");
            Thread.sleep(1000);
        }

        // the deleted computer signs in again and is chosen again: backed up to without a restart
        destination.login(false);
        final long added = System.currentTimeMillis();
        while (!source.lists(target)) {
            assertTrue(System.currentTimeMillis() < added + 60000, "the computer signed in again is not listed");
            Thread.sleep(1000);
        }
        save(source, target, false);
        stats(source, target, "no backup to the computer added back",
                s -> s.getLastBackupTimestamp() >= added && s.getCompletionRatio(true) >= 1);
        restore(source, 1700000000000000001L, target, dir.resolve("source/data"));
        ServiceProcess.await("the file restored equal to its original", 60,
                () -> restoredEqual(dir.resolve("source/data")));
        source.client.stop();
        destination.client.stop();
    }

    /**
     * Two computers of the user back up to a third; the second restores the first one's files from there (the third
     * serves them as a related source of the second's archive), and a restore with nothing to restore from, asked for
     * meanwhile, is answered with an error.
     */
    @Test
    void anotherComputerOfTheUserIsRestoredFromTheirDestination() throws Exception {
        final long first = 1700000000000000001L, target = 1700000000000000002L;
        final byte[] content = "a file of the first computer".getBytes("UTF-8");
        Files.createDirectories(dir.resolve("first/data"));
        Files.write(dir.resolve("first/data/b.txt"), content);
        final Client a = new Client(startService("first", first, port));
        final Client b = new Client(startService("destination", target, port));
        final Client d = new Client(startService("second", 1700000000000000003L, port));
        a.login(true);
        b.login(false);
        d.login(false);
        backUpTo(a, target);
        backUpTo(d, target);

        restore(d, first, target, dir.resolve("first/data"));
        // asked while that restore holds the destination (another job for it waits in the queue)
        d.client.sendRequest(new AddRestoreMessage(new RestoreJob(0, 1700000000000000009L, target)));
        assertFalse(d.next(AddRestoreResponseMessage.class).isSuccess(), "nothing to restore from");
        final Path restored = dir.resolve("restored/data/b.txt");
        ServiceProcess.await("the first computer's file restored on the second", 60, () -> {
            try {
                return Files.isRegularFile(restored) && Arrays.equals(content, Files.readAllBytes(restored));
            } catch (IOException e) {
                return false;
            }
        });
        a.client.stop();
        b.client.stop();
        d.client.stop();
    }

    /**
     * A computer that backs up to a folder archive starts backing up to another computer of the user, already
     * connected: the first backup there completes, and every file is restored from it equal to its original. The
     * destination's history tells of the restore it served, with its files and send rate, and its desktop hears
     * nothing of it.
     */
    @Test
    void backupToAnotherComputerBesideAFolderArchiveRestores() throws Exception {
        final long self = 1700000000000000001L, target = 1700000000000000002L;
        final Path data = Files.createDirectories(dir.resolve("source/data"));
        final Random random = new Random(30);
        for (int i = 0; i < 50; i++) {
            final byte[] bytes = new byte[random.nextInt(200000)];
            random.nextBytes(bytes);
            Files.write(data.resolve(i + ".bin"), bytes);
        }
        final Client source = new Client(startService("source", self, port));
        source.login(true);
        source.client.sendRequest(new CreateFolderArchiveRequestMessage(
                Files.createDirectories(dir.resolve("folder")).toString()));
        completed(source, source.next(CreateFolderArchiveResponseMessage.class).getGuid());
        final Client destination = new Client(startService("destination", target, port));
        destination.login(false);
        backUpTo(source, target);
        assertFalse(Files.readString(dir.resolve("source/log/history.log")).contains("validation needed"),
                "the backup validated once");

        restore(source, self, target, data);
        ServiceProcess.await("every file restored equal to its original", 60, () -> restoredEqual(data));
        final String served = "(?s).*Restoring to [^\n]*\n.*Completed restore to [^\n]*: " + data.toFile().list().length
                + " files @ (?!0\\.00)\\d.*";
        ServiceProcess.await("the restore served not in the destination's history", 60, () -> {
            try {
                return Files.readString(dir.resolve("destination/log/history.log")).matches(served);
            } catch (IOException e) {
                return false;
            }
        });
        Message m;
        destination.client.getRestoreJobs();
        while (!((m = destination.next(Message.class)) instanceof RestoreJobsResponseMessage)) {
            assertFalse(m instanceof RestoreStartedMessage || m instanceof RestoreStoppedMessage, "desktop told " + m);
        }
        assertTrue(((RestoreJobsResponseMessage) m).getJobs().isEmpty(), "a restore job at the destination");
        source.client.stop();
        destination.client.stop();
    }

    /**
     * The destination goes offline and the source restarts: the source's stats of the destination still carry the
     * last backup's time, and once the destination has been offline longer than the warning age (one minute, set as
     * the desktop's backup e-mail settings do) with a file changed since, the backup status check (the console's
     * backup.status) gives the warning status.
     */
    @Test
    void lastBackupTimeAndWarningStatusOutliveARestart() throws Exception {
        final long target = 1700000000000000002L;
        Client source = new Client(startService("source", 1700000000000000001L, port));
        final Client destination = new Client(startService("destination", target, port));
        source.login(true);
        destination.login(false);
        final long last = backUpTo(source, target);
        destination.client.stop();
        services.get(1).stop();
        source.client.stop();
        services.get(0).stop();
        Files.write(dir.resolve("source/data/a.bin"), new byte[100001]);
        services.get(0).restart();
        source = new Client(services.get(0).uiPort);

        source.client.getConfig();
        final ServiceConfig config = new ServiceConfig();
        config.fromXml(source.next(GetConfigResponseMessage.class).getConfigXml());
        config.serviceBackup.minutesUntilWarning.setValue(1);
        source.client.updateConfig(config, null);
        source.next(UpdateConfigResponseMessage.class);
        stats(source, target, "no last backup time after the restart", s -> s.getLastBackupTimestamp() >= last);
        final long warned = System.currentTimeMillis() + 150000;
        while (true) {
            source.client.sendCommand("backup.status");
            source.client.getConfig();
            config.fromXml(source.next(GetConfigResponseMessage.class).getConfigXml());
            if (config.serviceBackup.backupStatus.get() == CPRule.BackupStatus.WARNING) {
                break;
            }
            assertTrue(System.currentTimeMillis() < warned, "no warning status");
            Thread.sleep(2000);
        }
        source.client.stop();
    }

    /**
     * A restore stopped as the Restore panel's buttons do leaves its destination free: a stopped one started again
     * completes, the job list sent at its end (all the desktop takes jobs from) counting every file, and after one
     * removed a new one completes.
     */
    @Test
    void aStoppedOrRemovedRestoreLeavesItsDestinationFree() throws Exception {
        final long self = 1700000000000000001L, target = 1700000000000000002L;
        final Path data = randomFiles();
        final Client source = new Client(startService("source", self, port));
        final Client destination = backedUpTo(source, target);

        final long stopped = restoring(source, self, target, data);
        source.client.controlRestore(stopped, ControlRestoreMessage.Action.STOP);
        assertFalse(source.next(RestoreStoppedMessage.class).getRestoreJob().isCompleted(), "stopped, not completed");
        source.client.controlRestore(stopped, ControlRestoreMessage.Action.START);
        source.next(RestoreStoppedMessage.class);
        assertEquals(data.toFile().list().length, source.next(RestoreJobsResponseMessage.class).getJobs().get(0)
                .getNumFilesRestored(), "the files the job counts in the job list sent at its end");
        source.client.controlRestore(restoring(source, self, target, data), ControlRestoreMessage.Action.REMOVE);
        restore(source, self, target, data);
        restoresCompleted(source);
        assertTrue(restoredEqual(data), "every file restored equal");
        source.client.stop();
        destination.client.stop();
    }

    /**
     * The destination goes away during a restore and comes back: the restore goes on and completes, and one asked for
     * meanwhile runs after it.
     */
    @Test
    void aRestoreGoesOnWhenItsDestinationIsBack() throws Exception {
        final long self = 1700000000000000001L, target = 1700000000000000002L;
        final Path data = randomFiles();
        final Client source = new Client(startService("source", self, port));
        final Client destination = backedUpTo(source, target);

        restoring(source, self, target, data);
        destination.client.stop();
        services.get(1).stop();
        restore(source, self, target, data);
        services.get(1).restart();
        restoresCompleted(source);
        assertTrue(restoredEqual(data), "every file restored equal");
        source.client.stop();
    }

    /** Starts the other computer of the user, signs both in and backs the source up to it; gives its client. */
    private Client backedUpTo(Client source, long target) throws Exception {
        final Client destination = new Client(startService("destination", target, port));
        source.login(true);
        destination.login(false);
        backUpTo(source, target);
        return destination;
    }

    /** Tens of MB of random files in source/data, so that a restore of them takes a while. */
    private Path randomFiles() throws IOException {
        final Path data = Files.createDirectories(dir.resolve("source/data"));
        final Random random = new Random(35);
        final byte[] bytes = new byte[1000000];
        for (int i = 0; i < 40; i++) {
            random.nextBytes(bytes);
            Files.write(data.resolve(i + ".bin"), bytes);
        }
        return data;
    }

    /** Restores the folder, and once the destination has started that restore, gives its id. */
    private long restoring(Client client, long source, long target, Path folder) throws InterruptedException {
        client.received.clear();
        restore(client, source, target, folder);
        return client.next(RestoreStartedMessage.class).getRestoreJob().getRestoreId();
    }

    /** Asks for the restore queue each second till every job in it has completed; gives the jobs. */
    private static List<RestoreJob> restoresCompleted(Client client) throws Exception {
        final long end = System.currentTimeMillis() + 120000;
        List<RestoreJob> jobs;
        do {
            assertTrue(System.currentTimeMillis() < end, "the restores did not complete");
            Thread.sleep(1000);
            client.client.getRestoreJobs();
            jobs = client.next(RestoreJobsResponseMessage.class).getJobs();
        } while (!jobs.stream().allMatch(RestoreJob::isCompleted));
        return jobs;
    }

    /** Whether each file of the folder is restored in restored/ equal to its original. */
    private boolean restoredEqual(Path data) {
        try (Stream<Path> list = Files.list(data)) {
            for (Path f : list.toList()) {
                if (Files.mismatch(f, dir.resolve("restored/data").resolve(f.getFileName())) != -1) {
                    return false;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /** Restores the folder of the source computer's backup at the destination to restored/, as the desktop asks. */
    private void restore(Client client, long source, long target, Path folder) throws InterruptedException {
        final RestoreJob job = new RestoreJob(0, source, target);
        final PathSet paths = new PathSet();
        paths.addPath(folder.toFile());
        job.addRestoreGroup(paths, System.currentTimeMillis());
        job.setRestorePath(dir.resolve("restored").toString());
        client.client.sendRequest(new AddRestoreMessage(job));
        assertTrue(client.next(AddRestoreResponseMessage.class).isSuccess(), "restore answered");
    }

    /** Destinations > Computers > the other computer > Start Backup, then waits till the backup completed. */
    private static long backUpTo(Client source, long target) throws Exception {
        save(source, target, false);
        return completed(source, target);
    }

    /** Waits till a backup to the destination completed. */
    private static long completed(Client source, long target) throws Exception {
        return stats(source, target, "the backup did not complete",
                s -> s.getLastBackupTimestamp() > 0 && s.getCompletionRatio(true) >= 1).getLastBackupTimestamp();
    }

    /** Asks for the source's stats of the destination each second till they are as awaited. */
    private static BackupStats stats(Client source, long target, String failure, Predicate<BackupStats> awaited)
            throws Exception {
        final long end = System.currentTimeMillis() + 120000;
        BackupStats stats;
        do {
            assertTrue(System.currentTimeMillis() < end, failure);
            Thread.sleep(1000);
            source.client.getBackupStats(target);
            stats = source.next(BackupStatsMessage.class).getBackupStats();
        } while (!awaited.test(stats));
        return stats;
    }
}
