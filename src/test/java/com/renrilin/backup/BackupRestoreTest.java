/*
 * Runs real backup managers in one JVM and checks a whole backup and restore. Each test builds a
 * source Manager that scans a data folder. Its destination is either a second Manager reached over
 * a loopback MessageProvider session, or a folder archive of a child identity kept by the same
 * manager. The test waits until the target's stats show a finished backup with nothing remaining,
 * then restores through a RestoreJob and compares bytes. The fields hold whatever a test started
 * so tearDown can stop it, managers before providers; the Manager subclass records completed
 * backups and the pending flag seen when a restore starts.
 */
package com.renrilin.backup;

import static com.ixlatra.service.ServiceProcess.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.license.CPLicense;
import com.ixlatra.service.ServiceProcess;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.event.backup.BackupCompletedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.handler.BackupHandlerFactory;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceManager;
import com.renrilin.backup.path.BackupPathsManager;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.path.PathSet;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.os.VolumeWatcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A backup from a source computer to a destination computer, two backup managers in one JVM
 * joined over loopback message providers, and a restore back from the destination's archive.
 */
class BackupRestoreTest {

    /**
     * Guids of the two computers: the destination files the source's archive in a folder named
     * after SOURCE, and the folder archive's child identity reuses TARGET.
     */
    static final long SOURCE = 101L, TARGET = 202L;
    /**
     * The same array is the source's data key and the restore job's private key, so a restore uses
     * the key the backup was made with.
     */
    static final byte[] KEY = "0123456789abcdef0123456789abcdef0123456789abcdef0123456".getBytes();

    /**
     * JUnit gives each test a fresh folder; every cache, archives, data, folder and restored path
     * is resolved under it, so tests share nothing on disk.
     */
    @TempDir
    Path dir;

    /**
     * Assigned only by the setup a test runs and null otherwise, which tearDown checks before
     * stopping.
     */
    private Manager source, target;
    private MessageProvider sourceProvider, targetProvider;
    /**
     * Loopback address and port the destination listens on, kept so a later test can dial the
     * destination again.
     */
    private Location location;

    /**
     * A minimal identity: guid and the source and target roles are fixed at construction, the name
     * is "c" plus the guid, and only manifestPath and child can change; everything else returns
     * constants or ignores the call.
     */
    static class Id implements IBackupIdentity {
        final long guid;
        final boolean isSource, isTarget;
        /**
         * Set to true only by folderArchive, for the identity whose archive this computer keeps
         * itself.
         */
        boolean child;
        /**
         * Folder where this identity's archive is kept; stays null when never set, as for the
         * target identity the source creates in backUpToAnotherComputer.
         */
        String manifestPath;

        Id(long guid, boolean isSource, boolean isTarget) {
            this.guid = guid;
            this.isSource = isSource;
            this.isTarget = isTarget;
        }

        public long getGuid() { return guid; }
        public String getName() { return "c" + guid; }
        public boolean isCpc() { return false; }
        public boolean isHosted() { return false; }
        public boolean isTarget() { return isTarget; }
        public boolean isSource() { return isSource; }
        public long getResumeTime() { return 0; }
        public void setResumeTime(long time) { }
        public String getManifestPath() { return manifestPath; }
        public void setManifestPath(String manifestPath) { this.manifestPath = manifestPath; }
        public long getAllotted() { return -1; }
        public boolean isAllottedForAllRelated() { return false; }
        public void setAllotted(long allotted, boolean forAllRelated) { }
        public Long getParentGuid() { return null; }
        public boolean isChild() { return child; }
    }

    /**
     * A BackupManager whose own identity is both source and target; backsUp decides whether it
     * scans and watches files. It serves as its own listener, and it inspects every event it
     * sends.
     */
    static class Manager extends BackupManager implements IBackupListener {
        final boolean backsUp;

        /**
         * Each instance gets its own VolumeWatcher and ArchiveMaintenanceManager, so two managers
         * in one test share neither.
         */
        Manager(MessageProvider provider, long guid, BackupConfig config, boolean backsUp) {
            super(new BackupManagerContext(provider, new Id(guid, true, true), config, new VolumeWatcher(),
                    new ArchiveMaintenanceManager()));
            this.backsUp = backsUp;
        }

        /** The backups that completed, as the service's history hears of them. */
        final Collection<BackupEntity> completed = new java.util.concurrent.ConcurrentLinkedQueue<BackupEntity>();

        /**
         * folderArchiveKeepsTheBackupAndRestoresIt waits until its BackupTarget itself shows up
         * here.
         */
        public void handleEvent(BackupCompletedEvent event) {
            completed.add(event.getBackupEntity());
        }

        /** Whether the restore still showed as only asked for (pending) when it started. */
        volatile Boolean pendingWhenRestoreStarted;

        /**
         * Only a RestoreStartedEvent whose entity is a BackupTarget is looked at, and
         * isSelectedForRestore is read at the moment of sending. The event is always passed on to
         * super unchanged, so normal delivery is not affected.
         */
        public void sendEvent(IBackupEvent event) {
            if (event instanceof RestoreStartedEvent
                    && ((RestoreStartedEvent) event).getBackupEntity() instanceof BackupTarget) {
                pendingWhenRestoreStarted = ((BackupTarget) ((RestoreStartedEvent) event).getBackupEntity()).isSelectedForRestore();
            }
            super.sendEvent(event);
        }

        /** A computer that only keeps archives neither scans nor watches files. */
        public boolean isSourceBackupAllowed() { return backsUp; }

        /**
         * Fixed identity properties naming this computer's guid as source and the given
         * targetGuid, with account-password security; the remaining fields are null or zero.
         */
        public BackupSourceIdentityProperties getBackupSourceIdentityProperties(long targetGuid) {
            return new BackupSourceIdentityProperties("user", "user@example.com", null, 0, 0, null, getSelf().getGuid(),
                    targetGuid, SecurityKeyType.AccountPassword, null, null);
        }
        public boolean isHostedDestination() { return false; }
        protected Collection<IBackupIdentity> getRelatedSourceIdentities(long guid) { return Collections.emptyList(); }
    }

    /**
     * Two workers and security off; the provider is started before it is returned so sessions can
     * open at once. tearDown stops it.
     */
    private static MessageProvider provider(String name) {
        MessageProviderOptions options = new MessageProviderOptions();
        options.name = name;
        options.numWorkers = 2;
        options.securityEnabled = false;
        MessageProvider p = new MessageProvider(options);
        p.start();
        return p;
    }

    /** The cache and archives folders exist, as the service's config load makes them. */
    private BackupConfig config(String name) throws IOException {
        // Resolving per name gives source, target and self separate cache and archives folders.
        // createDirectories also succeeds when the folder already exists.
        BackupConfig config = new BackupConfig();
        config.cachePath.setValue(Files.createDirectories(dir.resolve(name + "-cache")).toString());
        config.manifestPath.setValue(Files.createDirectories(dir.resolve(name + "-archives")).toString());
        return config;
    }

    /**
     * Empty created and ended callbacks, so each anonymous use only supplies sessionReady.
     */
    private static abstract class Listener implements ISessionListener {
        public void sessionCreated(Session session) { }
        public void sessionEnded(Session session) { }
    }

    /** Stops and tears down as the service does (its schedule stops backup first). */
    @AfterEach
    void tearDown() throws Exception {
        // Managers stop and tear down before the providers stop. The null check covers tests that
        // never set target, such as the folder-archive ones.
        for (Manager m : new Manager[] { source, target }) {
            if (m != null) {
                m.stop();
                m.tearDown();
            }
        }
        if (sourceProvider != null) sourceProvider.stop();
        if (targetProvider != null) targetProvider.stop();
        // The inotify readers stay blocked in read() after they are told to stop; one more event
        // in the watched folder lets them see it and end.
        Path data = dir.resolve("data");
        // Only written when the test created the data folder; this empty wakeup file is the extra
        // event the comment above relies on.
        if (Files.isDirectory(data)) {
            Files.write(data.resolve("wakeup"), new byte[0]);
        }
    }

    /** The restore's stats give its receive rate, which the desktop's time remaining and the history's line read. */
    @Test
    void backedUpFolderIsRestoredWithItsContent() throws Exception {
        // Random bytes from the fixed seed 7 make a.bin the same on every run. b.txt is backed up
        // too, but only a.bin is compared.
        Path data = Files.createDirectories(dir.resolve("data"));
        byte[] content = new byte[100_000];
        new java.util.Random(7).nextBytes(content);
        Files.write(data.resolve("a.bin"), content);
        Files.write(data.resolve("b.txt"), "hello backup".getBytes("UTF-8"));

        BackupTarget backupTarget = backUpToAnotherComputer(data);
        // On the destination the archive sits in target-archives under a folder named after the
        // source guid, here 101.
        File archive = dir.resolve("target-archives").resolve(String.valueOf(SOURCE)).toFile();
        assertTrue(archive.isDirectory(), "archive folder " + archive);

        assertRestored(backupTarget, data, content);
        // Read after assertRestored has seen the job cleared, so the stats cover the finished
        // restore.
        assertTrue(backupTarget.getRestoreStats().getReceiveRateInBytesPerSec() > 0, "the restore's receive rate");
    }

    /**
     * What the destination knows reaches the source: the periodic ready check gets its state back where the source
     * sees it otherwise, and a clear of its archive (backup.clearManifest) is followed by a full new backup.
     */
    @Test
    void clearedArchiveIsBackedUpAgainInFull() throws Exception {
        Path data = Files.createDirectories(dir.resolve("data"));
        byte[] content = "backed up again".getBytes("UTF-8");
        Files.write(data.resolve("a.bin"), content);
        BackupTarget backupTarget = backUpToAnotherComputer(data);

        // Forcing the not-ready state first means only the periodic check's answer from the
        // destination can make isBackupReady true again.
        backupTarget.backupNotReady(BackupNotReadyCode.EXCEPTION);
        backupTarget.performPeriodicCheck();
        await("timed out", 60, backupTarget::isBackupReady);

        // The archive as the destination sees it, looked up by the source and target guids.
        BackupSource archive = target.getBackupSource(SOURCE, TARGET);
        // Taken before clearManifest, so the await can tell the new full backup from the first: it
        // needs a later timestamp, no backup running, and nothing left at the source.
        long lastBackup = archive.getStats().getLastBackupTimestamp();
        backupTarget.clearManifest();
        await("timed out", 60, () -> archive.getStats().getLastBackupTimestamp() > lastBackup && !archive.isBackingUp()
                && backupTarget.getStats().getNumRemainingFilesToBackup() == 0);
        assertRestored(backupTarget, data, content);
    }

    /** A folder whose name holds a dollar sign is restored into another folder under its own name. */
    @Test
    void aFolderWithADollarSignInItsNameIsRestoredElsewhere() throws Exception {
        Path data = Files.createDirectories(dir.resolve("data"));
        // The dollar-sign folder itself is passed as the restore selection, so only it is restored
        // into the restored folder.
        Path folder = Files.createDirectories(data.resolve("x$1"));
        byte[] content = "dollar".getBytes("UTF-8");
        Files.write(folder.resolve("a.bin"), content);
        assertRestored(backUpToAnotherComputer(data), folder, content);
    }

    /** The destination keeps the source's archive; the source backs the data folder up to it over loopback. */
    private BackupTarget backUpToAnotherComputer(Path data) throws Exception {
        // as the service does at start: the handlers that back up each kind of file
        BackupHandlerFactory.initialize("conf/default.handlers");

        // The destination is built with backsUp false, and it is set up, started and listening
        // before the source dials location.
        targetProvider = provider("target");
        target = new Manager(targetProvider, TARGET, config("target"), false);
        // The source as the destination sees it: a source only, with its manifest path pointed at
        // the destination's archives folder so the archive lands there.
        Id sourceId = new Id(SOURCE, true, false);
        sourceId.setManifestPath(target.getConfig().manifestPath.getValue());
        target.setUp(CPLicense.createFree("test"), Collections.<IBackupIdentity>singletonList(sourceId), target);
        target.start();
        // A free loopback port; the local session listens there for the source's dial.
        location = new Location("127.0.0.1", ServiceProcess.freePort());
        targetProvider.openLocalSession(new Listener() {
            public void sessionReady(Session session) {
                // Every session that becomes ready is offered as the source's connection, and
                // authorization follows only when connectSource returns true. This also covers the
                // second dial in the late-disconnect test.
                if (target.connectSource(SOURCE, TARGET, session)) target.authorizeSource(SOURCE, TARGET);
            }
        }, location);

        sourceProvider = provider("source");
        BackupConfig sourceConfig = config("source");
        PathSet paths = new PathSet();
        paths.addPath(data.toFile());
        // The source's backup selection is the data folder alone.
        sourceConfig.backupPaths.pathSet.setValue(paths);
        source = new Manager(sourceProvider, SOURCE, sourceConfig, true);
        // The key is set before setUp and start.
        source.setDataKey(KEY, false);
        source.setUp(CPLicense.createFree("test"), Collections.<IBackupIdentity>emptyList(), source);
        // The destination as the source sees it: a target only, with no manifest path, since the
        // archive is kept on the destination.
        BackupTarget backupTarget = source.createBackupTarget(new Id(TARGET, false, true));
        source.start();
        // Once the session is ready, the source attaches it to its backup target, which lets the
        // backup begin.
        sourceProvider.openRemoteSession(new Listener() {
            public void sessionReady(Session session) {
                source.connectTarget(TARGET, session);
            }
        }, location);

        // Done when the target's stats show a backup time and no files remaining; await gives up
        // after 60 seconds.
        await("timed out", 60, () -> backupTarget.getStats().getLastBackupTimestamp() > 0
                && backupTarget.getStats().getNumRemainingFilesToBackup() == 0);
        return backupTarget;
    }

    /**
     * The source dials the destination again while its session is attached, as when two computers dial each other:
     * the disconnect of the replaced session, on another thread, checks it is the current one before the new one is
     * stored and would clear after. The destination keeps the new session.
     */
    @Test
    void aLateDisconnectOfAReplacedSessionLeavesTheNewOne() throws Exception {
        Path data = Files.createDirectories(dir.resolve("data"));
        Files.write(data.resolve("a.bin"), "kept".getBytes("UTF-8"));
        backUpToAnotherComputer(data);
        BackupSource archive = target.getBackupSource(SOURCE, TARGET);
        // The session from the first dial, which the second dial will replace.
        Session old = archive.getSession();
        AtomicBoolean checked = new AtomicBoolean();
        // The late disconnect gets its own thread, started only from the log hook so that it runs
        // inside the replacement.
        Thread late = new Thread(() -> archive.disconnect(old));
        // The hook orders the two threads through BackupEntity's log messages. When the replacing
        // thread logs "Replacing session <old id> with", it starts late and holds until late is
        // BLOCKED or has logged its check. When late logs "Disconnecting session", it sets checked
        // and holds until the archive no longer has old. So late checks before the new session is
        // stored and clears after.
        Handler hook = new Handler() {
            public void publish(LogRecord r) {
                if (r.getMessage().contains("Replacing session " + old.getSessionId() + " with")) {
                    late.start();
                    waitFor(() -> late.getState() == Thread.State.BLOCKED || checked.get());
                } else if (Thread.currentThread() == late && r.getMessage().contains("Disconnecting session")) {
                    checked.set(true);
                    waitFor(() -> archive.getSession() != old);
                }
            }
            public void flush() { }
            public void close() { }
        };
        // The handler goes on BackupEntity's logger and is removed in finally, so it cannot hook
        // later tests.
        Logger log = Logger.getLogger(BackupEntity.class.getName());
        log.addHandler(hook);
        try {
            sourceProvider.openRemoteSession(new Listener() {
                public void sessionReady(Session session) {
                    source.connectTarget(TARGET, session);
                }
            }, location);
            // If the replacement never logs, late is never started and this await fails with the
            // given message.
            await("the session not replaced", 60, () -> late.getState() == Thread.State.TERMINATED);
        } finally {
            log.removeHandler(hook);
        }
        assertTrue(archive.isConnected() && archive.getSession() != old, "the new session kept");
    }

    /** Waits at most a minute for the condition. */
    private static void waitFor(BooleanSupplier condition) {
        // Polls every 10 ms (10 000 000 ns) until the condition holds or 60 000 ms pass. It
        // returns quietly on timeout and leaves failing to the caller's own checks.
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
            LockSupport.parkNanos(10_000_000L);
        }
    }

    /**
     * A folder archive: a child computer whose archive this computer keeps itself, in the child's
     * folder, joined to its destination inside the process. Its restore stats name the file being
     * restored, last the one file.
     */
    @Test
    void folderArchiveKeepsTheBackupAndRestoresIt() throws Exception {
        Path data = Files.createDirectories(dir.resolve("data"));
        byte[] content = "hello folder archive".getBytes("UTF-8");
        Files.write(data.resolve("a.bin"), content);
        BackupHandlerFactory.initialize("conf/default.handlers");

        // One provider and one manager; the destination lives inside the same process.
        sourceProvider = provider("self");
        BackupConfig config = config("self");
        PathSet paths = new PathSet();
        paths.addPath(data.toFile());
        config.backupPaths.pathSet.setValue(paths);
        source = new Manager(sourceProvider, SOURCE, config, true);
        source.setDataKey(KEY, false);
        source.setUp(CPLicense.createFree("test"), Collections.<IBackupIdentity>emptyList(), source);
        source.start();
        // Waits for the first completed scan, so the archive is added to a manager that has
        // already scanned.
        await("timed out", 60, () -> source.getBackupPathsManager().getScanStats().getLastCompletedScanDate() > 0);
        // the folder archive is added after the scan, as a new destination is while backup runs
        BackupTarget backupTarget = folderArchive();

        await("timed out", 60, () -> backupTarget.getStats().getLastBackupTimestamp() > 0
                && backupTarget.getStats().getNumRemainingFilesToBackup() == 0);
        // The archive of this computer is expected under folder in a subfolder named after SOURCE,
        // 101.
        assertTrue(dir.resolve("folder").resolve(String.valueOf(SOURCE)).toFile().isDirectory(),
                "the archive of this computer in the folder");
        // the history shows it completed: the source side of an own archive is left out there
        await("timed out", 10, () -> source.completed.contains(backupTarget));
        assertRestored(backupTarget, data, content);
        // FALSE means isSelectedForRestore was already off when RestoreStartedEvent was sent; null
        // would mean no such event was seen.
        assertEquals(Boolean.FALSE, source.pendingWhenRestoreStarted, "a running restore shows as pending");
        // After the restore, the current file is the last one restored, and it is named by its
        // path in the data folder, not by the restored copy.
        assertEquals(data.resolve("a.bin").toFile(), backupTarget.getRestoreStats().getCurrentFile(),
                "the file being restored, as the restore's details show it");
    }

    /**
     * The folder archive of this computer in dir/folder: a child computer whose archive the source
     * keeps itself, joined to its destination inside the process.
     */
    private BackupTarget folderArchive() throws Exception {
        // The child uses TARGET's guid with both roles, and its manifest path is dir/folder.
        Id child = new Id(TARGET, true, true);
        child.child = true;
        child.setManifestPath(Files.createDirectories(dir.resolve("folder")).toString());
        // This manager gets both a BackupTarget and a BackupSource for the same child, and
        // connectLocalTarget joins them without a network session; the test fails if that returns
        // false.
        BackupTarget backupTarget = source.createBackupTarget(child);
        source.createBackupSource(child);
        assertTrue(source.connectLocalTarget(TARGET));
        return backupTarget;
    }

    /**
     * The first selection after a rescan of an empty one (as at sign-in, when the authority's
     * config comes) is scanned: the file queue, started again with nothing to watch, stops without
     * asking the watcher driver it stopped before to stop again. Then the selection is watched: a
     * changed and a new file reach the folder archive with no scan, once the no-activity interval
     * has passed, and are restored.
     */
    @Test
    void theFirstSelectionAfterARescanOfNothingIsScannedAndWatched() throws Exception {
        Path data = Files.createDirectories(dir.resolve("data"));
        Files.write(data.resolve("a.bin"), new byte[] { 1 });
        BackupHandlerFactory.initialize("conf/default.handlers");
        sourceProvider = provider("self");
        BackupConfig config = config("self");
        // A 60 000 ms no-activity interval; the change's await later allows 120 seconds, twice as
        // much.
        config.watcherNoActivityInterval.setValue(60_000L);
        source = new Manager(sourceProvider, SOURCE, config, true);
        source.setDataKey(KEY, false);
        source.setUp(CPLicense.createFree("test"), Collections.<IBackupIdentity>emptyList(), source);
        source.start();
        BackupPathsManager paths = source.getBackupPathsManager();
        // The watcher must be running both before and after the rescan of the empty selection, so
        // a stopped or stuck queue fails here.
        await("timed out", 60, paths::isWatcherRunning);
        paths.rescan();
        await("timed out", 60, paths::isWatcherRunning);

        PathSet selection = new PathSet();
        selection.addPath(data.toFile());
        // Setting the selection on the live config is what starts the scan; the await sees it
        // through the scan's total file count.
        config.backupPaths.pathSet.setValue(selection);
        await("timed out", 60, () -> paths.getScanStats().getTotalFiles() > 0);

        BackupTarget backupTarget = folderArchive();
        // The watcher must also be running, so the changes made below are seen by it rather than
        // by a scan.
        await("timed out", 60, () -> backupTarget.getStats().getLastBackupTimestamp() > 0
                && backupTarget.getStats().getNumRemainingFilesToBackup() == 0 && paths.isWatcherRunning());
        // Baseline, so only a backup made after the change counts.
        long lastBackup = backupTarget.getStats().getLastBackupTimestamp();

        byte[] changed = "changed".getBytes("UTF-8");
        Files.write(data.resolve("a.bin"), changed);
        Files.write(data.resolve("b.bin"), "new".getBytes("UTF-8"));
        // Within 10 seconds the scheduled queue must hold files: the watcher noticed them without
        // a scan.
        await("the watcher saw no change", 10, () -> paths.getScheduledFileQueueStats().getNumFiles() > 0);
        // The queue then empties, no update is in progress, a newer backup exists and nothing
        // remains to back up.
        await("not backed up within twice the no-activity interval", 120,
                () -> paths.getScheduledFileQueueStats().getNumFiles() == 0 && !paths.isUpdateInProgress()
                        && backupTarget.getStats().getLastBackupTimestamp() > lastBackup
                        && backupTarget.getStats().getNumRemainingFilesToBackup() == 0);
        assertRestored(backupTarget, data, changed);
        // b.bin exists only since the change, so finding it in the restored folder shows the new
        // file was backed up too.
        File b = findFile(dir.resolve("restored").toFile(), "b.bin");
        assertTrue(b != null, "restored b.bin");
        assertArrayEquals("new".getBytes("UTF-8"), Files.readAllBytes(b.toPath()));
    }

    /** Restores the folder into another one and compares a.bin with what was backed up. */
    private void assertRestored(BackupTarget backupTarget, Path data, byte[] content) throws Exception {
        // Every call in a test uses the same restored folder; createDirectories does not fail when
        // it already exists.
        Path restored = Files.createDirectories(dir.resolve("restored"));
        // Job 1 for SOURCE's archive at TARGET, with one restore group holding the given path and
        // the current time.
        RestoreJob job = new RestoreJob(1, SOURCE, TARGET);
        PathSet restorePaths = new PathSet();
        restorePaths.addPath(data.toFile());
        job.addRestoreGroup(restorePaths, System.currentTimeMillis());
        job.setRestorePath(restored.toString());
        job.setPrivateKey(KEY);
        backupTarget.setRestoreJob(job);
        // The target clears its restore job when it is done, and that null is the only completion
        // signal this method waits for.
        await("timed out", 60, () -> backupTarget.getRestoreJob() == null);

        // Searched for recursively, because the restored file sits somewhere below restored and
        // not necessarily directly in it.
        File back = findFile(restored.toFile(), "a.bin");
        assertTrue(back != null, "restored a.bin under " + restored);
        assertArrayEquals(content, Files.readAllBytes(back.toPath()));
    }

    /**
     * Depth-first over listFiles order: returns the first file or folder named name, and null when
     * nothing matches or listFiles returns null (a plain file or an unreadable folder).
     */
    private static File findFile(File folder, String name) {
        File[] files = folder.listFiles();
        if (files == null) return null;
        for (File f : files) {
            if (f.getName().equals(name)) return f;
            File found = f.isDirectory() ? findFile(f, name) : null;
            if (found != null) return found;
        }
        return null;
    }
}
