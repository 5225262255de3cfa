package stubs.central;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.ServiceCommandName;
import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.CPDesktop;
import com.ixlatra.desktop.Screen;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.events.service.BackupStatsEvent;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ServiceProcess;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetConfigRequestMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.event.IEvent;
import com.renrilin.io.CopyJob;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.SecurePathSetBuilder;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A folder archive, as the desktop asks the service through its UI socket with its own Services: the central
 * stand-in and the service (conf/ on free ports, an identity of its own) run as processes; the client signs up and
 * backs up a folder to a folder archive. Moving the archive asks for the copy job until it is done. A folder that
 * cannot be written (its path goes through a file) ends the job with an error and leaves the archive; to another
 * folder the archive goes in full, its old folder is gone and the computer keeps its archives there. A file deleted
 * from the folder is marked deleted by Scan now. A folder archive maintained while disconnected (console commands)
 * is backed up to and restored after a restart, and so is one whose transaction log the source's copy lost, and one
 * deleted for a new custom key; one compacted while connected is backed up to at once. A changed selection and a
 * changed version setting reach the archive at once. A desktop started while the service is idle shows the selected
 * folder's files and size and the total. Everything stays in target/MoveArchiveTest (backups skip temp folders).
 */
class MoveArchiveTest {

    private static final long SELF = 1800000000000000002L;

    private final Path dir = Path.of("target", MoveArchiveTest.class.getSimpleName()).toAbsolutePath();
    private final BlockingQueue<IMessage> replies = new LinkedBlockingQueue<IMessage>();
    private final IMessageReceiver context = replies::add;
    private final BlockingQueue<IEvent> events = new LinkedBlockingQueue<IEvent>();
    private Process authority;
    private ServiceProcess service;
    private Services services;
    /** More elements of the service's config file, which it reads at its start (see ServiceProcess). */
    private String moreConfig = "";

    @AfterEach
    void stop() throws Exception {
        if (services != null) {
            services.stop();
        }
        if (service != null) {
            service.stop();
        }
        if (authority != null) {
            authority.destroy();
            authority.waitFor();
        }
    }

    @Test
    void archiveMovesToAnotherFolder() throws Exception {
        ServiceProcess.delete(dir);
        final Path data = Files.createDirectories(dir.resolve("data"));
        final byte[] bytes = new byte[200_000];
        new Random(18).nextBytes(bytes);
        Files.write(data.resolve("a.bin"), bytes);
        Files.writeString(Files.createDirectories(data.resolve("sub")).resolve("b.txt"), "to move");
        final Path folder1 = Files.createDirectories(dir.resolve("folder1"));
        final Path folder2 = Files.createDirectories(dir.resolve("folder2"));

        final long child = backUpToFolderArchive(data, folder1);
        final Path archive = folder1.resolve(String.valueOf(SELF));
        final Map<String, Long> files = files(archive);
        assertTrue(files.containsKey("cp.properties"), files.toString());
        assertTrue(read("log/history.log").contains(" + " + data), "the history lists the new selection");

        // the path of the folder goes through a file
        CopyJob job = move(services, child, data.resolve("a.bin/sub"));
        assertTrue(job.isError());
        assertEquals(files, files(archive));

        job = move(services, child, folder2);
        assertFalse(job.isError(), String.valueOf(job.getFirstError()));
        assertEquals(files, files(folder2.resolve(String.valueOf(SELF))));
        assertFalse(Files.exists(archive));
        assertEquals(folder2.toString(), config(services).socialNetwork.computerConfigs.get(child).manifestPath
                .getValue());
    }

    /**
     * A file deleted from the backup selection and another one changed, then Scan now (the desktop's backup.scan
     * command): the folder's listing in the restore shows the deleted file, as deleted, only with deleted files shown,
     * and only then is it restored, equal to what was backed up.
     */
    @Test
    void scanNowMarksADeletedFileDeleted() throws Exception {
        ServiceProcess.delete(dir);
        final Path data = Files.createDirectories(dir.resolve("data"));
        final byte[] bytes = new byte[50_000];
        new Random(25).nextBytes(bytes);
        Files.write(data.resolve("gone.bin"), bytes);
        Files.writeString(data.resolve("kept.txt"), "kept");
        final long child = backUpToFolderArchive(data, Files.createDirectories(dir.resolve("folder")));

        Files.delete(data.resolve("gone.bin"));
        Files.writeString(data.resolve("kept.txt"), "changed");
        events.clear();
        services.sendCommand(ServiceCommandName.BACKUP_SCAN);
        ServiceProcess.await("timed out", 90, () -> events.removeIf(e -> e instanceof ScanStoppedMessage));
        ServiceProcess.await("timed out", 90, () -> events.removeIf(e -> e instanceof BackupCompletedMessage));

        services.getApplicationStatus();
        final PrivateKey key = next(UpdateLicenseMessage.class).getCustomKey();
        for (boolean deleted : new boolean[] { false, true }) {
            services.getChildrenFileVersions(SELF, child, FileId.getFileId(data.toFile()), System.currentTimeMillis(),
                    deleted);
            final Map<String, Boolean> listed = new TreeMap<String, Boolean>();
            for (FileVersion version : next(GetChildrenFileVersionsResultMessage.class).getFileVersionSet()
                    .toFileVersionSet(key.getCipher128()).getFileVersions()) {
                listed.put(version.getBackupFile().getSourceFile().getName(), version.getVersion().isDeleted());
            }
            assertEquals(deleted ? Map.of("gone.bin", true, "kept.txt", false) : Map.of("kept.txt", false), listed);

            final Path restored = dir.resolve("restored-" + deleted);
            final RestoreJob job = restoreJob(data, child, restored);
            job.setIncludeDeleted(deleted);
            job.setPrivateKey(key.array());
            services.restoreFiles(job, context);
            next(RestoreStoppedMessage.class);
            assertEquals("changed", Files.readString(restored.resolve("data/kept.txt")));
            if (deleted) {
                assertArrayEquals(bytes, Files.readAllBytes(restored.resolve("data/gone.bin")));
            } else {
                assertFalse(Files.exists(restored.resolve("data/gone.bin")));
            }
        }
    }

    /**
     * The console's backup.disconnect and backup.maint on the archive's side: the folder archive is maintained, which
     * its transaction log alone records. A file changed then (backup.flushPending) is backed up after a restart, once
     * the source took the archive's log in, and restored.
     */
    @Test
    void archiveMaintainedWhileDisconnectedIsBackedUpToAfterARestart() throws Exception {
        final Path data = dir.resolve("data");
        final long child = backUpFirst("folder1");

        final String pair = " false " + SELF + " " + child;
        services.sendCommand("backup.disconnect" + pair + ",backup.maint" + pair + " true true false");
        ServiceProcess.await("not maintained", 60,
                () -> read("log/service.log.0").contains("DONE EXECUTING - completed=true"));
        Files.writeString(data.resolve("a.txt"), "second");
        // the watcher has the change after a moment, and a backup of it would be done after the next
        Thread.sleep(2000);
        services.sendCommand("backup.flushPending");
        Thread.sleep(3000);
        final int backups = read("log/history.log").split("Completed backup").length;

        services.stop();
        service.restart();
        events.clear();
        services = service.connect(events, RestoreStoppedMessage.class);
        ServiceProcess.await("no backup after the restart", 90,
                () -> read("log/history.log").split("Completed backup").length > backups);
        assertEquals("second", restore(data, child));
        assertTrue(read("log/history.log").contains("Starting backup to"), "the history names each backup's start");
    }

    /**
     * The desktop's Compact (backup.maint true, on the source's side) on the folder archive while it is connected: the
     * archive is maintained, and a file changed then is backed up and restored.
     */
    @Test
    void connectedArchiveIsCompactedAndBackedUpToAfter() throws Exception {
        final Path data = dir.resolve("data");
        final long child = backUpFirst("folder");
        final int from = read("log/service.log.0").length();
        services.sendCommand("backup.maint true " + SELF + " " + child);
        ServiceProcess.await("not maintained", 60,
                () -> read("log/service.log.0").substring(from).contains("DONE EXECUTING - completed=true"));
        Files.writeString(data.resolve("a.txt"), "second");
        events.clear();
        services.sendCommand(ServiceCommandName.BACKUP_SCAN);
        ServiceProcess.await("no backup after the maintenance", 90, () -> events.removeIf(
                e -> e instanceof BackupCompletedMessage && !((BackupCompletedMessage) e).isTarget()));
        assertEquals("second", restore(data, child));
    }

    /**
     * The source's copy of the archive's transaction log emptied while the service is stopped (a crash between the
     * two writes, an older build): after the start the copy is replaced from the archive, and a file changed meanwhile
     * is backed up and restored.
     */
    @Test
    void emptiedTransactionLogOfTheSourceIsReplacedFromTheArchive() throws Exception {
        final Path data = dir.resolve("data");
        final long child = backUpFirst("folder");
        final int backups = read("log/history.log").split("Completed backup").length;

        services.stop();
        service.stop();
        Files.write(service.work.resolve("cache/" + child + "/cptl"), new byte[0]);
        Files.writeString(data.resolve("a.txt"), "second");
        service.restart();
        services = service.connect(events, RestoreStoppedMessage.class);
        ServiceProcess.await("no backup after the restart", 90,
                () -> read("log/history.log").split("Completed backup").length > backups);
        assertEquals("second", restore(data, child));
    }

    /**
     * The archive's folder moved away while the service is stopped, as a drive not mounted: the start stores the
     * archive's properties nowhere and leaves nothing at its place, and the archive is not ready. Put back while the
     * service runs and connected again (the console's backup.disconnect and reconnect), the backup goes on in it, its
     * cp.properties keeps what it held, and it restores.
     */
    @Test
    void absentArchiveFolderIsNotMadeAgain() throws Exception {
        final Path data = dir.resolve("data");
        final long child = backUpFirst("folder");
        final Path folder = dir.resolve("folder");

        services.stop();
        service.stop();
        Files.move(folder, dir.resolve("away"));
        final int from = read("log/service.log.0").length();
        service.restart();
        services = service.connect(events, BackupStatsEvent.class, BackupCompletedMessage.class,
                RestoreStoppedMessage.class);
        ServiceProcess.await("the archive not found absent", 90, () -> read("log/service.log.0")
                .contains("Destination not ready - notReadyCode=MANIFEST_NOT_INITIALIZED"));
        // Signed in again first: a reconnect while the sign-in is under way loses its answer.
        ServiceProcess.await("not signed in", 90, () -> read("log/service.log.0").substring(from)
                .contains("Data key set"));
        assertFalse(Files.exists(folder));
        services.getBackupStats(child);
        assertFalse(next(BackupStatsEvent.class).getBackupStats().isBackupReady());

        Files.move(dir.resolve("away"), folder);
        Files.writeString(data.resolve("a.txt"), "second");
        services.sendCommand("backup.disconnect false " + SELF + " " + child + ",reconnect,"
                + ServiceCommandName.BACKUP_SCAN);
        ServiceProcess.await("no backup after the folder came back", 90, () -> events.removeIf(
                e -> e instanceof BackupCompletedMessage && !((BackupCompletedMessage) e).isTarget()));
        final String properties = Files.readString(folder.resolve(SELF + "/cp.properties"));
        assertTrue(properties.contains("manifestVersion=") && properties.contains("maintenance."), properties);
        assertEquals("second", restore(data, child));
    }

    /**
     * The archive's folder moved away while the service is stopped and put back while it runs: the console's
     * backup.entityCheck runs the check of every 15 minutes at once, which finds the archive, and the backup goes on.
     */
    @Test
    void entityCheckFindsAnArchiveFolderPutBack() throws Exception {
        final Path data = dir.resolve("data");
        final long child = backUpFirst("folder");

        services.stop();
        service.stop();
        Files.move(dir.resolve("folder"), dir.resolve("away"));
        Files.writeString(data.resolve("a.txt"), "second");
        final int from = read("log/service.log.0").length();
        service.restart();
        services = service.connect(events, BackupCompletedMessage.class, RestoreStoppedMessage.class);
        ServiceProcess.await("the archive not found absent", 90, () -> read("log/service.log.0").substring(from)
                .contains("Destination not ready - notReadyCode=MANIFEST_NOT_INITIALIZED"));

        Files.move(dir.resolve("away"), dir.resolve("folder"));
        services.sendCommand("backup.entityCheck");
        ServiceProcess.await("no backup after the check", 90, () -> events.removeIf(
                e -> e instanceof BackupCompletedMessage && !((BackupCompletedMessage) e).isTarget()));
        assertEquals("second", restore(data, child));
    }

    /**
     * A custom key set after the backup: the archive, made with the old key, is deleted, and its files are backed up
     * again and restored.
     */
    @Test
    void archiveDeletedForANewKeyIsBackedUpAgain() throws Exception {
        final Path data = dir.resolve("data");
        final long child = backUpFirst("folder");

        services.updateDataPassword(SecurityKeyType.CustomKey, null, new PrivateKey(), context);
        ServiceProcess.await("not backed up again", 90, () -> {
            final String[] sent = read("log/backup_files.log.0").split("a.txt");
            return sent.length > 2 && sent[sent.length - 1].contains("Completed backup");
        });
        assertEquals("first", restore(data, child));
        assertTrue(read("log/history.log").contains("changed, archive"), "the history names the key change");
    }

    /**
     * The selection changed after the first backup, as the desktop's backup file chooser saves it: a folder added and
     * the first taken out. With no restart the archive's backup paths hold the new selection at once, its maintenance
     * (backup.maint) reduces by them, and the new folder's file is kept and restored.
     */
    @Test
    void changedSelectionReachesTheArchive() throws Exception {
        final long child = backUpFirst("folder");
        final Path data2 = Files.createDirectories(dir.resolve("data2"));
        Files.writeString(data2.resolve("b.txt"), "second");

        ServiceConfig config = config(services);
        final PathSet paths = new PathSet();
        paths.addPath(data2.toFile());
        config.serviceBackup.backup.backupPaths.pathSet.setValue(paths);
        services.updateConfig(config, context);
        reply();
        config = config(services);
        final String selected = SecurePathSetBuilder.buildSecurePathSet(config.serviceBackup.backup.backupPaths.pathSet
                .getValue()).toString();
        awaitSynchronized(config.serviceBackup.backup.backupPaths.lastModified.getValue());
        ServiceProcess.await("not backed up", 90, () -> {
            final String[] sent = read("log/backup_files.log.0").split("b.txt");
            return sent.length > 1 && sent[sent.length - 1].contains("Completed backup");
        });

        final String log = maintained(child);
        assertTrue(log.contains("init(): pathSet=" + selected), selected);
        assertTrue(log.contains("numNotSelected = 2"), "the folder taken out and its file are not selected");
        final int from = read("log/service.log.0").length();
        services.stop();
        service.restart();
        services = service.connect(events, RestoreStoppedMessage.class);
        // the data key is set by then
        ServiceProcess.await("not validated", 60,
                () -> read("log/service.log.0").substring(from).contains("propsValid=true, pathsValid=true"));
        services.restoreFiles(restoreJob(data2, child, dir.resolve("restored")), context);
        ServiceProcess.await("not restored", 90, () -> events.removeIf(e -> e instanceof RestoreStoppedMessage));
        assertEquals("second", Files.readString(dir.resolve("restored/data2/b.txt")));
    }

    /**
     * A version setting changed after the first backup, as the desktop's versions dialog saves it: with no restart
     * the archive's retention policy is the new one, with its new time, and its maintenance applies it.
     */
    @Test
    void changedVersionSettingReachesTheArchive() throws Exception {
        final long child = backUpFirst("folder");

        ServiceConfig config = config(services);
        final long before = config.serviceBackup.backup.retentionPolicyLastModified.getValue();
        config.serviceBackup.backup.versionLastWeekInterval.setValue(120);
        services.updateConfig(config, context);
        reply();
        config = config(services);
        final long modified = config.serviceBackup.backup.retentionPolicyLastModified.getValue();
        assertTrue(modified > before, "the policy's time moved");
        awaitSynchronized(config.serviceBackup.backup.backupPaths.lastModified.getValue());

        final String policy = config.serviceBackup.backup.getVersionRetentionPolicy().toString();
        assertTrue(policy.contains("lastWeekInterval=120"), policy);
        assertTrue(maintained(child).contains("init(): retentionPolicy=" + policy), policy);
    }

    /** Waits until the archive took the backup paths and the retention policy of the time given. */
    private void awaitSynchronized(long lastModified) throws InterruptedException {
        ServiceProcess.await("not synchronized", 60, () -> read("log/service.log.0").contains(
                "Backup paths have been synchronized. lastModified=" + lastModified));
    }

    /** The console's backup.disconnect and backup.maint on the archive's side: the log they wrote once done. */
    private String maintained(long child) throws InterruptedException {
        final int from = read("log/service.log.0").length();
        final String pair = " false " + SELF + " " + child;
        services.sendCommand("backup.disconnect" + pair + ",backup.maint" + pair + " true true false");
        ServiceProcess.await("not maintained", 60,
                () -> read("log/service.log.0").substring(from).contains("DONE EXECUTING - completed=true"));
        return read("log/service.log.0").substring(from);
    }

    /**
     * Settings > Backup > Versions as the service starts: deleted files removed after a day (keepDeleted off, 1440
     * minutes). A file deleted after the first backup, once its deletion is backed up (Scan now), is kept by the
     * archive's maintenance (backup.maint), which applies that policy, with its content.
     */
    @Test
    void fileDeletedLessThanTheMinutesChosenAgoIsKept() throws Exception {
        moreConfig = "<serviceBackupConfig><backupConfig><keepDeleted>false</keepDeleted>"
                + "<keepDeletedMinutes>1440</keepDeletedMinutes></backupConfig></serviceBackupConfig>";
        final long child = backUpFirst("folder");
        Files.delete(dir.resolve("data/a.txt"));
        events.clear();
        services.sendCommand(ServiceCommandName.BACKUP_SCAN);
        ServiceProcess.await("deletion not backed up", 90, () -> events.removeIf(e -> e instanceof BackupCompletedMessage
                && !((BackupCompletedMessage) e).isTarget()));

        final int from = read("log/service.log.0").length();
        final String pair = " false " + SELF + " " + child;
        services.sendCommand("backup.disconnect" + pair + ",backup.maint" + pair + " true true false");
        ServiceProcess.await("not maintained", 60,
                () -> read("log/service.log.0").substring(from).contains("DONE EXECUTING - completed=true"));
        final String log = read("log/service.log.0").substring(from);
        assertTrue(log.contains("keepDeleted=false, keepDeletedInterval=1440"), "the archive's policy");
        final String done = log.substring(log.indexOf("DONE EXECUTING")).split("\n")[0];
        assertTrue(done.contains("numDeleted = 0,"), "the deleted file is kept");
        assertTrue(done.contains("numWithVersionsRemoved = 0,"), "with the version it had before its deletion");
    }

    /**
     * The desktop (it needs a display) started once the first backup is done and no scan runs: its Backup panel shows
     * the counts of the service's last scan, with no Scan now.
     */
    @Test
    void desktopStartedWhileIdleShowsTheFileCounts() throws Exception {
        Screen.needsADisplay("the desktop");
        backUpFirst("folder");
        final Properties args = new Properties();
        args.setProperty("config",
                Files.copy(Path.of("../../conf/ui.properties"), dir.resolve("ui.properties")).toString());
        args.setProperty("servicePort", String.valueOf(service.uiPort));
        final CPDesktop desktop = new CPDesktop(args);
        // the data folder and its a.txt ("first"), the folder's row and the total
        final String files = CPText.getPlural("file", 2), size = CPFormatter.getFileSizeString(5);
        final List<String> texts = List.of(files, size, CPText.getString("total", files, size));
        final Display display = Display.getCurrent();
        final long end = System.currentTimeMillis() + 90_000;
        final boolean[] shown = new boolean[1];
        display.timerExec(100, new Runnable() {
            public void run() {
                shown[0] = texts.stream().allMatch(t -> Screen.find(c -> c instanceof Label && c.isVisible()
                        && t.equals(((Label) c).getText())) != null);
                if (shown[0] || System.currentTimeMillis() > end) {
                    CPDesktop.close();
                } else {
                    display.timerExec(100, this);
                }
            }
        });
        desktop.run();
        assertTrue(shown[0], "no counts shown: " + texts);
    }

    /** Restores the data folder from the archive to the folder restored: the content of its a.txt then. */
    private String restore(Path data, long child) throws Exception {
        services.restoreFiles(restoreJob(data, child, dir.resolve("restored")), context);
        ServiceProcess.await("not restored", 60, () -> events.removeIf(e -> e instanceof RestoreStoppedMessage));
        return Files.readString(dir.resolve("restored/data/a.txt"));
    }

    /** A restore of the data folder, as it is now, from the archive to the folder given. */
    private static RestoreJob restoreJob(Path data, long child, Path to) {
        final RestoreJob job = new RestoreJob(1, SELF, child);
        job.setRestorePath(to.toString());
        final PathSet paths = new PathSet();
        paths.addPath(data.toFile());
        job.addRestoreGroup(paths, System.currentTimeMillis());
        return job;
    }

    /** A fresh start: the data folder holds a.txt ("first"), backed up to a folder archive in the folder named. */
    private long backUpFirst(String folder) throws Exception {
        ServiceProcess.delete(dir);
        Files.writeString(Files.createDirectories(dir.resolve("data")).resolve("a.txt"), "first");
        return backUpToFolderArchive(dir.resolve("data"), Files.createDirectories(dir.resolve(folder)));
    }

    /**
     * Starts the central stand-in and the service; the client signs up, selects the data folder and creates a folder
     * archive in the folder given. Returns the archive's computer once the first backup to it completed on both sides.
     */
    private long backUpToFolderArchive(Path data, Path folder) throws Exception {
        final int central = ServiceProcess.freePort();
        authority = ServiceProcess.java(dir, dir.resolve("central.out"), CentralServer.class.getName(),
                "127.0.0.1:" + central, "central");
        service = new ServiceProcess(dir.resolve("service"), "guid=" + SELF + "\n", null, central, moreConfig);
        services = service.connect(events, BackupCompletedMessage.class, CopyJobResponseMessage.class,
                ScanStoppedMessage.class, UpdateLicenseMessage.class, GetChildrenFileVersionsResultMessage.class,
                RestoreStoppedMessage.class);
        ServiceProcess.await("timed out", 90, () -> log("central.out").contains("listening on"));
        services.sendRequest(new LoginRequestMessage("Ann", "Lee", "ann@example.com", "secret1", true, null, null),
                context);
        assertTrue(((LoginResponseMessage) reply()).isSuccess());
        final ServiceConfig config = config(services);
        config.serviceBackup.backup.backupPaths.pathSet.addPath(new com.renrilin.io.path.Path(data.toFile()));
        services.updateConfig(config, context);
        reply();
        services.sendCreateFolder(folder.toString(), context);
        final long child = ((CreateFolderArchiveResponseMessage) reply()).getGuid();
        // the archive's side completes (and records it in its cp.properties) after the source's side
        ServiceProcess.await("timed out", 90, () -> events.removeIf(e -> e instanceof BackupCompletedMessage
                && !((BackupCompletedMessage) e).isTarget()));
        return child;
    }

    /**
     * What the desktop's folder tab sends when a folder is chosen for the archive; then the copy job is asked for by
     * its id until it is done.
     */
    private CopyJob move(Services services, long child, Path folder) throws Exception {
        services.sendMoveJobRequest(new SourceManifestCopyJob(SELF, child), folder.toString(), context);
        CopyJob job = ((CopyJobResponseMessage) reply()).getJob();
        final long end = System.currentTimeMillis() + 60000;
        while (!job.isDone()) {
            assertTrue(System.currentTimeMillis() < end, "move not done: " + job);
            Thread.sleep(200);
            events.clear();
            services.sendCopyJobRequest(job.getId());
            final IEvent e = events.poll(20, TimeUnit.SECONDS);
            if (e instanceof CopyJobResponseMessage && ((CopyJobResponseMessage) e).getJob() != null) {
                job = ((CopyJobResponseMessage) e).getJob();
            }
        }
        return job;
    }

    private ServiceConfig config(Services services) throws Exception {
        services.sendRequest(new GetConfigRequestMessage(), context);
        final ServiceConfig config = new ServiceConfig();
        config.fromXml(((GetConfigResponseMessage) reply()).getConfigXml());
        return config;
    }

    /** The next message of the type that the service sends the client. */
    private <T> T next(Class<T> type) throws InterruptedException {
        final long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            final IEvent e = events.poll(1, TimeUnit.SECONDS);
            if (type.isInstance(e)) {
                return type.cast(e);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + "; service output ends: " + log("service/out.log"));
    }

    private IMessage reply() throws InterruptedException {
        final IMessage reply = replies.poll(60, TimeUnit.SECONDS);
        assertTrue(reply != null, "no reply; service output ends: " + log("service/out.log"));
        return reply;
    }

    private static Map<String, Long> files(Path folder) throws Exception {
        final Map<String, Long> files = new TreeMap<String, Long>();
        try (Stream<Path> all = Files.walk(folder)) {
            all.filter(Files::isRegularFile).forEach(f -> files.put(folder.relativize(f).toString(),
                    f.toFile().length()));
        }
        return files;
    }

    private String log(String name) {
        try {
            final String log = Files.readString(dir.resolve(name));
            return log.substring(Math.max(0, log.length() - 3000));
        } catch (Exception e) {
            return "";
        }
    }

    /** The whole of a file of the service's folder, else "". */
    private String read(String name) {
        try {
            return Files.readString(service.work.resolve(name));
        } catch (IOException e) {
            return "";
        }
    }
}
