/*
 * Extends the engine's BackupManager with what the service knows. The constructor builds the
 * manager context from the message provider, this computer's identity and the backup config. setUp
 * then feeds it the data key, the license and the source and target computers found in the social
 * model, re-queues pending restores and registers the schedule and checks with SystemWatcher.
 * After that, model changes re-sync the backup entities and peer connections hand sessions to
 * matching targets and sources until tearDown undoes the registrations. Engine events arrive
 * through the handleEvent overloads and go on to the history and the UI.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.Computer;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.RealtimeWatcherAlert;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.CPService;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.Model;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupManagerContext;
import com.renrilin.backup.BackupPathsConfig;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.exception.BackupException;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.event.backup.BackupCompletedEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileBackupRetryEvent;
import com.renrilin.backup.event.backup.PrivateKeyChangedEvent;
import com.renrilin.backup.event.backup.PrivateKeyChecksumFailedEvent;
import com.renrilin.backup.event.manifest.CorruptionDetectedEvent;
import com.renrilin.backup.event.manifest.RescanEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.event.scan.ScanStartedEvent;
import com.renrilin.backup.event.scan.ScanStoppedEvent;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceManager;
import com.renrilin.backup.message.manifest.ValidateManifestResultMessage;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.io.CopyJob;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.SystemProperties;
import com.renrilin.watcher.ISystemCheck;
import com.renrilin.watcher.SystemWatcher;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The service's backup layer. It builds the backup manager from the service config and this computer's identity,
 * sets it up with the license and the computers backing up here, runs the backup schedule (run window and pauses)
 * and the backup system checks, and turns backup events into history entries and UI messages.
 */
public class BackupController extends BackupManager implements IBackupListener, Model.IModelObserver {
    private static final Logger log = Logger.getLogger(BackupController.class.getName());

    private final CPService app;
    private final BackupHistoryMessages history;
    private final BackupSchedule schedule;
    /**
     * Every check registered with SystemWatcher through addSystemCheck, kept so tearDown can
     * remove exactly those.
     */
    private final List<ISystemCheck> systemChecks = new ArrayList<ISystemCheck>();
    /**
     * It wraps this controller, and the same instance is passed to addListener in setUp and
     * removeListener in tearDown.
     */
    private final IListener listener = new Listener(this);

    public BackupController(CPService app, MessageProvider provider) {
        // getSelfComputer is static because it runs inside the super call, before app is assigned.
        super(new BackupManagerContext(provider, new ComputerBackupIdentity(getSelfComputer(app), app.getConfig()),
                app.getConfig().serviceBackup.backup, new VolumeWatcher(), new ArchiveMaintenanceManager()));
        this.app = app;
        this.history = new BackupHistoryMessages(this);
        this.schedule = new BackupSchedule(this);
    }

    /**
     * When the model has no record of this computer, a new one is built from the GUID and flagged
     * self and own; it is never stored.
     */
    private static Computer getSelfComputer(CPService app) {
        Computer self = app.getMyComputer();
        if (self == null) {
            self = new Computer(app.getGuid());
            self.setSelf(true);
            self.setOwn(true);
        }
        return self;
    }

    public CPService getApp() {
        return app;
    }

    // ////////////////////////////////////////////
    // Set up / tear down
    // ////////////////////////////////////////////

    /**
     * Sets the backup layer up with the current license and the computers backing up here, then starts the
     * schedule and the backup system checks.
     */
    public void setUp() {
        // A second call returns at once, so listeners and system checks are never registered
        // twice.
        if (isSetUp()) {
            return;
        }
        final ServiceConfig config = app.getConfig();
        // The file loggers are initialised before the engine is set up, since the file events are
        // logged through them.
        BackupFilesLogger.init(config.serviceBackup.backupFilesLog.getValue());
        RestoreFilesLogger.init(config.serviceBackup.restoreFilesLog.getValue());

        // The data key goes in without notifying, unlike setSecurityKey, which passes true.
        setPrivateKey(app.getComputerUniqueId().getPrivateKey(), false);
        // This controller is passed as the engine's backup listener.
        setUp(app.getModel().getLicense(), getSourceIdentities(), this);
        addBackupEntities();
        app.getModel().getSocial().addObserver(this);
        getConfig().backupPaths.pathSet.addListener(listener, BackupPathsConfig.Events.PathSetModifiedEvent.class);
        for (RestoreJob job : app.getModel().getRestoreQueue().getJobs()) {
            final BackupTarget t = getBackupTarget(job.getTargetId());
            // Only jobs that are neither canceled nor completed are re-queued, and only when their
            // destination is unknown or has no restore job yet. An unknown destination still
            // reaches addRestoreJob, which may restore from an archive kept here or log and return
            // false.
            if (!job.isCanceled() && !job.isCompleted() && (t == null || t.getRestoreJob() == null)) {
                addRestoreJob(job);
            }
        }

        // The run window is applied before the schedule starts.
        applyRunWindow();
        schedule.start();

        // The schedule is itself one of the system checks.
        addSystemCheck(schedule);
        addSystemCheck(new BackupStatusCheck(this, app));
        addSystemCheck(new BackupEntityCheck(this));

        log.info("Backup layer set up. " + this);
    }

    @Override
    public void tearDown() {
        // The social observer and the path listener are removed before the engine is torn down, so
        // a model change during teardown no longer reaches modelUpdated.
        app.getModel().getSocial().removeObserver(this);
        getConfig().backupPaths.pathSet.removeListener(listener);
        for (ISystemCheck check : systemChecks) {
            SystemWatcher.removeSystemCheck(check);
        }
        // Cleared so that a later setUp registers a new set.
        systemChecks.clear();
        schedule.stop(true);
        super.tearDown();
    }

    /** The console's backup.entityCheck: the backup entity check of every 15 minutes, at once. */
    @Override
    public void performBackupEntityCheck() {
        // This builds a new check for this call, separate from the one registered with
        // SystemWatcher.
        new BackupEntityCheck(this).performCheck();
    }

    private void addSystemCheck(ISystemCheck check) {
        systemChecks.add(check);
        SystemWatcher.addSystemCheck(check);
    }

    /**
     * Backup runs always, or only inside the configured run window.
     */
    private void applyRunWindow() {
        final ServiceBackupConfig sbc = app.getConfig().serviceBackup;
        if (sbc.backupRunWindow.isAlwaysRun()) {
            schedule.setScheduleAlways(false);
        } else {
            try {
                schedule.setSchedule(sbc.backupRunWindow.getStartTimeOfDay(), sbc.backupRunWindow.getEndTimeOfDay(),
                        false);
            } catch (ParseException e) {
                // Unparsable run times fall back to always running rather than failing setUp.
                log.log(Level.WARNING, "Invalid backup run window, backing up always. " + e, e);
                schedule.setScheduleAlways(false);
            }
        }
    }

    /**
     * The social network changed: destinations and sources that left lose their backup entities, those that are new
     * get theirs.
     */
    public void modelUpdated(Model model) {
        // Ignored before setUp. All removals happen before any additions, and both compare against
        // the current social model.
        if (isSetUp()) {
            removeBackupEntities();
            addBackupEntities();
        }
    }

    /**
     * Removes the destinations and the sources backing up here that are no longer in the social network's backup (a
     * deleted destination): the backup to them stops; their archives stay on disk, as after a restart. They leave
     * the session first, as it is the peer's, which the other backups with that computer share.
     */
    private void removeBackupEntities() {
        // Only targets whose id is missing from the current target identities are removed.
        final List<Long> guids = new ArrayList<Long>();
        for (IBackupIdentity target : getTargetIdentities()) {
            guids.add(target.getGuid());
        }
        for (BackupTarget t : getBackupTargets()) {
            if (!guids.contains(t.getTargetId())) {
                log.info("Removing the destination that left, " + t);
                getBackupPathsManager().removeTarget(t);
                disconnect(true, t.getSourceId(), t.getTargetId());
                removeBackupEntity(true, t.getSourceId(), t.getTargetId());
                // A child target also has a source for this computer's archive, created in
                // addBackupEntities, so that source is removed with it.
                if (t.getTarget().isChild()) {
                    removeBackupSource(t.getSourceId(), t.getTargetId());
                }
            }
        }
        guids.clear();
        for (IBackupIdentity source : getSourceIdentities()) {
            guids.add(source.getGuid());
        }
        for (BackupSource s : getBackupSources()) {
            // Only sources backing up to this computer are checked. The sources of child archives
            // have a child's GUID as their target, so they are left to the target loop above.
            if (s.getTargetId() == app.getGuid() && !guids.contains(s.getSourceId())) {
                log.info("Removing the source that left, " + s);
                disconnect(false, s.getSourceId(), s.getTargetId());
                removeBackupSource(s.getSourceId(), s.getTargetId());
            }
        }
    }

    /**
     * Creates the missing destinations and the sources backing up here. A folder archive (a child computer) is both:
     * this computer's archive is kept here, joined to its destination inside this process.
     */
    private void addBackupEntities() {
        for (IBackupIdentity target : getTargetIdentities()) {
            try {
                // This is recorded before createBackupTarget, which runs for every identity, so
                // only a destination that did not exist before gets connectAdded.
                final boolean added = getBackupTarget(target.getGuid()) == null;
                createBackupTarget(target);
                if (target.isChild()) {
                    // The source for this computer's archive in the child is made once, but
                    // connectLocalTarget runs on every pass, for existing child targets too.
                    if (getBackupSource(app.getGuid(), target.getGuid()) == null) {
                        createBackupSource(target);
                    }
                    connectLocalTarget(target.getGuid());
                } else if (added) {
                    connectAdded(target.getGuid(), true);
                }
            } catch (BackupException e) {
                // One failing identity is logged and skipped; the loop goes on with the rest.
                log.log(Level.WARNING, "Unable to create backup target " + target + ", " + e, e);
            }
        }
        for (IBackupIdentity source : getSourceIdentities()) {
            try {
                // Existing sources are left as they are; only new ones are created and connected.
                if (getBackupSource(source.getGuid(), app.getGuid()) == null) {
                    createBackupSource(source);
                    connectAdded(source.getGuid(), false);
                }
            } catch (BackupException e) {
                log.log(Level.WARNING, "Unable to create backup source " + source + ", " + e, e);
            }
        }
    }

    /**
     * A destination or source added while its computer is already connected (its version check came first) gets
     * that computer's session now.
     */
    private void connectAdded(long guid, boolean target) {
        final RemotePeer remote = app.getPeer().isConnected(guid) ? app.getPeer().getRemotePeer(guid) : null;
        // A computer that is not connected yet is skipped here; peerConnected hands over its
        // session once it passes the version check.
        if (remote == null) {
            return;
        }
        if (target) {
            connectTarget(guid, remote.getSession());
        } else if (connectSource(guid, app.getGuid(), remote.getSession())) {
            // a validation that computer sent before this source was made had no receiver: it validates again once
            // the source says it is ready
            try {
                getBackupSource(guid, app.getGuid()).sendMessage(new ValidateManifestResultMessage(true));
            } catch (MessageException e) {
                log.fine("Unable to ask " + guid + " to validate again, " + e);
            }
            // Authorization follows only a connectSource that returned true.
            authorizeSource(guid, app.getGuid());
        }
    }

    /**
     * Hands a restore job to the destination it restores from (it starts once that one is available), or, for an
     * archive kept here of another computer, restores it here. The destination also serves the archive of another
     * computer of the user that backs up to it (a related source of this computer's archive there).
     *
     * @return false when neither is known
     */
    public boolean addRestoreJob(RestoreJob job) {
        final BackupTarget target = getOwnBackupTarget(job);
        // The user's own backup at a destination wins over an archive kept here.
        if (target != null) {
            // the user's own backup: without a key of the user's (data password, custom key) its data key reads it
            final PrivateKey key = app.getComputerUniqueId().getPrivateKey();
            // A key already on the job is kept; the data key only fills a job that has none.
            if (!job.hasPrivateKey() && key != null) {
                job.setPrivateKey(key.array());
            }
            target.setRestoreJob(job);
            return true;
        }
        final com.renrilin.backup.BackupSource source = getBackupSource(job.getSourceId(), job.getTargetId());
        if (source != null) {
            source.startLocalRestore(job);
            return true;
        }
        log.info("No destination or archive to restore from, " + job);
        return false;
    }

    /**
     * Whether the job has something to restore from: this computer's or an own computer's backup at the destination,
     * or an archive kept here.
     */
    public boolean hasRestoreSource(RestoreJob job) {
        // The same two lookups as addRestoreJob, without handing the job on.
        return getOwnBackupTarget(job) != null || getBackupSource(job.getSourceId(), job.getTargetId()) != null;
    }

    /** The destination of the job when it restores this computer's or an own computer's backup, else null. */
    private BackupTarget getOwnBackupTarget(RestoreJob job) {
        final Computer computer = app.getComputer(job.getSourceId());
        // && binds tighter than ||: the job counts as own when its source is this computer, or a
        // known computer marked own.
        return job.getSourceId() == app.getGuid() || computer != null && computer.isOwn()
                ? getBackupTarget(job.getTargetId()) : null;
    }

    /**
     * The other computers of the social network that back up to this one.
     */
    private Collection<IBackupIdentity> getSourceIdentities() {
        final List<IBackupIdentity> list = new ArrayList<IBackupIdentity>();
        final long myGuid = app.getGuid();
        for (Computer c : app.getModel().getSocial().getComputers()) {
            // This excludes this computer by GUID and by the self flag, CPC computers and
            // computers that are not sources.
            if (c.getGuid() != myGuid && !c.isSelf() && !c.isCpc() && c.isSource()) {
                list.add(new ComputerBackupIdentity(c, app.getConfig()));
            }
        }
        return list;
    }

    /**
     * The other computers of the social network this one backs up to.
     */
    private Collection<IBackupIdentity> getTargetIdentities() {
        final List<IBackupIdentity> list = new ArrayList<IBackupIdentity>();
        final long myGuid = app.getGuid();
        for (Computer c : app.getModel().getSocial().getComputers()) {
            // Unlike sources, CPC computers are not filtered out here; any other target computer
            // counts.
            if (c.getGuid() != myGuid && !c.isSelf() && c.isTarget()) {
                list.add(new ComputerBackupIdentity(c, app.getConfig()));
            }
        }
        return list;
    }

    /**
     * A peer passed the version check: its session is handed to the destination and to the source it is for us.
     */
    public void peerConnected(long guid, Session session) {
        // Ignored before setUp or without a session; entities made later get the session in
        // connectAdded.
        if (!isSetUp() || session == null) {
            return;
        }
        if (getBackupTarget(guid) != null) {
            connectTarget(guid, session);
        }
        final long myGuid = app.getGuid();
        // connectSource runs only for an existing source, and authorizeSource only when it
        // returned true.
        if (getBackupSource(guid, myGuid) != null && connectSource(guid, myGuid, session)) {
            authorizeSource(guid, myGuid);
        }
    }

    public void licenseChanged() {
        setLicense(app.getModel().getLicense());
        // The selector is woken after the new license is set.
        wakeupSelector(WakeupCode.SetLicense);
    }

    /**
     * Hands the private key (the key of the data) to the backup layer; with notify the archives are told the key
     * changed.
     */
    public void setPrivateKey(PrivateKey privateKey, boolean notify) {
        // A null key hands null to setDataKey.
        setDataKey(privateKey != null ? privateKey.array() : null, notify);
    }

    /**
     * The authority accepted a new security key type: it is stored with the computer identity, the data key
     * follows it and the clients are told.
     */
    public void setSecurityKey(SecurityKeyType securityKeyType, PrivateKey privateKey, PublicKey publicKey) {
        log.info("Set security key type " + securityKeyType);
        app.getComputerUniqueId().setKeys(securityKeyType, privateKey, publicKey);
        // The key is read back from the unique id after setKeys rather than taken from the
        // argument.
        setPrivateKey(app.getComputerUniqueId().getPrivateKey(), true);
        app.getUI().sendComputerLicense(false);
    }

    /**
     * Asks the backup layer to look again for destinations it can connect to.
     */
    public void wakeupConnector() {
        if (isSetUp()) {
            for (BackupTarget t : getBackupTargets()) {
                // Child targets are reconnected inside this process before the selector is woken
                // for the others.
                if (t.getTarget().isChild()) {
                    connectLocalTarget(t.getTargetId());
                }
            }
            wakeupSelector(WakeupCode.ValidateTargets);
        }
    }

    // ////////////////////////////////////////////
    // Pause / status
    // ////////////////////////////////////////////

    public void pauseSystem(int minutes) {
        log.info("Pause system for " + minutes + " minutes");
        // 60000L makes the product a long: 1440 minutes give 86,400,000 ms, and int arithmetic
        // would overflow above 35,791 minutes.
        schedule.pauseSystem(minutes * 60000L, true);
        app.getUI().sendBackupStatsSummary();
    }

    public void resumeSystem() {
        log.info("Resume system");
        schedule.resumeSystem(true);
        app.getUI().sendBackupStatsSummary();
    }

    /**
     * Pauses backup until resumeTime; a time in the past resumes it.
     */
    public void pauseBackup(long resumeTime) {
        final long duration = resumeTime - System.currentTimeMillis();
        // Example: a resumeTime five minutes ahead pauses for 300,000 ms; a time now or in the
        // past resumes instead.
        if (duration > 0) {
            schedule.pauseBackup(duration, true);
        } else {
            schedule.resumeBackup(true);
        }
        // The selector is woken whether backup was paused or resumed.
        wakeupSelector(WakeupCode.PauseBackup);
    }

    public BackupStatsSummary getBackupStatsSummary() {
        return new BackupStatsSummary(schedule.getResumeSystemTime(), schedule.isSystemBusy());
    }

    /**
     * The newest backup to any destination, 0 when there was none.
     */
    public long getLastBackupTimestamp() {
        long last = 0;
        // Targets without stats are skipped, so with no stats at all the result stays 0.
        for (BackupTarget t : getBackupTargets()) {
            final BackupStats stats = t.getStats();
            if (stats != null && stats.getLastBackupTimestamp() > last) {
                last = stats.getLastBackupTimestamp();
            }
        }
        return last;
    }

    /**
     * The worst status over the destinations, judged on the configured warning and severe ages.
     */
    public CPRule.BackupStatus determineCurrentBackupStatus() {
        final ServiceBackupConfig sbc = app.getConfig().serviceBackup;
        final int warning = sbc.minutesUntilWarning.getValue().intValue();
        final int severe = sbc.minutesUntilSevere.getValue().intValue();
        // The scan state is read once and used for every target.
        final boolean scanning = isSetUp() && getBackupPathsManager().isScanInProgress();
        CPRule.BackupStatus status = CPRule.BackupStatus.SAFE;
        for (BackupTarget t : getBackupTargets()) {
            final Computer c = app.getComputer(t.getTargetId());
            final CPRule.BackupStatus s = CPRule.getComputerBackupStatus(c, t.getStats(), getLicense(), warning,
                    severe, scanning);
            // A lower ordinal is taken as worse. The status starts at SAFE, so with no targets it
            // stays SAFE.
            if (s.ordinal() < status.ordinal()) {
                status = s;
            }
        }
        return status;
    }

    // ////////////////////////////////////////////
    // BackupManager
    // ////////////////////////////////////////////

    /**
     * The identity of this computer, the source, as the destination targetGuid keeps it with the archive (the engine
     * sends it in the manifest sync and compares its checksum when validating).
     */
    @Override
    public BackupSourceIdentityProperties getBackupSourceIdentityProperties(long targetGuid) {
        final long guid = app.getGuid();
        // This may be the unsaved placeholder, in which case the user lookup below can come back
        // empty.
        final Computer c = getSelfComputer(app);
        final User user = app.getUser(c.getUserId());
        final PrivateKey key = app.getComputerUniqueId().getPrivateKey();
        // Without a user, the name, email and org name are null and both org ids 0; without a key
        // the checksum is null.
        return new BackupSourceIdentityProperties(user != null ? user.getUsername() : null,
                user != null ? user.getEmail() : null, user != null ? user.getOrgName() : null,
                user != null ? user.getOrgId() : 0, user != null ? user.getParentOrgId() : 0,
                app.getModel().getPassword(), guid, targetGuid,
                app.getComputerUniqueId().getSecurityKeyType(), key != null ? key.getChecksum() : null,
                null);
    }

    @Override
    public boolean isHostedDestination() {
        // This layer never acts as a hosted destination.
        return false;
    }

    /**
     * The other source computers of the same user.
     */
    @Override
    protected Collection<IBackupIdentity> getRelatedSourceIdentities(long guid) {
        final List<IBackupIdentity> list = new ArrayList<IBackupIdentity>();
        final Computer c = app.getComputer(guid);
        if (c != null) {
            for (Computer other : app.getModel().getSocial().getUserComputers(c.getUserId())) {
                // Excludes the computer asked about, non-sources and this computer; an unknown
                // GUID gives an empty list.
                if (other.getGuid() != guid && other.isSource() && !other.isSelf()) {
                    list.add(new ComputerBackupIdentity(other, app.getConfig()));
                }
            }
        }
        return list;
    }

    /**
     * A move job of the archive is on the service's copy queue and not done yet.
     */
    @Override
    public boolean isBeingMoved(BackupSource backupSource) {
        for (CopyJob job : app.getModel().getCopyQueue().list()) {
            // A job matches only on both GUIDs and only while it is not done.
            if (job instanceof SourceManifestCopyJob && !job.isDone()
                    && ((SourceManifestCopyJob) job).getSourceGuid() == backupSource.getSourceId()
                    && ((SourceManifestCopyJob) job).getTargetGuid() == backupSource.getTargetId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The real-time file watcher is not available: the user gets an alert.
     */
    public void watcherUnavailable() {
        final AlertModel alerts = app.getModel().getAlerts();
        // Save and notify happen only when add returns true.
        if (alerts.add(new RealtimeWatcherAlert(SystemProperties.getOs().getCode()))) {
            app.getModel().save();
            alerts.notifyObservers();
        }
    }

    // ////////////////////////////////////////////
    // Backup events
    // ////////////////////////////////////////////

    /**
     * The config's backup selection changed (e.g. from the desktop): the history lists it.
     */
    public void handleEvent(BackupPathsConfig.Events.PathSetModifiedEvent event) {
        // The history gets the current path set read from the config, not anything carried by the
        // event.
        history.updateBackupPaths(getConfig().backupPaths.pathSet.getValue());
    }

    public void handleEvent(ScanStartedEvent event) {
        history.scanStarted();
        app.getUI().sendScanStarted();
    }

    public void handleEvent(ScanStoppedEvent event) {
        history.scanStopped(event.isCompleted(), event.getScanStats());
        app.getUI().sendScanStopped(event.getScanStats());
    }

    public void handleEvent(BackupStartedEvent event) {
        history.backupStarted(event.getBackupEntity(), event.getNumFilesTodo(), event.getNumBytesTodo());
        app.getUI().sendBackupStarted(event.getBackupEntity());
    }

    public void handleEvent(BackupStoppedEvent event) {
        history.backupStopped(event.getBackupEntity(), false, event.getStopReasonCode(), event.getRetries());
        app.getUI().sendBackupStopped(event.getBackupEntity(), false);
    }

    public void handleEvent(BackupCompletedEvent event) {
        // Completion is reported as a stop with completed true and no stop reason.
        history.backupStopped(event.getBackupEntity(), true, null, event.getRetries());
        app.getUI().sendBackupStopped(event.getBackupEntity(), true);
    }

    public void handleEvent(FileBackupDoneEvent event) {
        BackupFilesLogger.info(event);
    }

    public void handleEvent(FileBackupRetryEvent event) {
        BackupFilesLogger.warning(event);
    }

    /** The desktop hears of this computer's restores, not of one it serves (the other's SecureRestoreJob). */
    public void handleEvent(RestoreStartedEvent event) {
        history.restoreStarted(event.getBackupEntity(), event.getRestoreJob());
        if (!(event.getRestoreJob() instanceof SecureRestoreJob)) {
            app.getUI().sendRestoreStarted(event.getRestoreJob());
        }
    }

    public void handleEvent(RestoreStoppedEvent event) {
        history.restoreStopped(event.getBackupEntity(), event.getRestoreStats(), event.getRestoreJob(), 0);
        if (!(event.getRestoreJob() instanceof SecureRestoreJob)) {
            app.getUI().sendRestoreStopped(event.getRestoreJob(), event.getRestoreStats());
        }
    }

    /**
     * A destination answered a restore query of the UI.
     */
    public void handleEvent(com.renrilin.backup.event.query.ABackupQueryEvent event) {
        app.getUI().sendBackupQueryResult(event);
    }

    public void handleEvent(CorruptionDetectedEvent event) {
        history.corruptionDetected(event.getBackupEntity(), event.getTimestamp(), event.getNumFilesRemoved(),
                event.getNumBadBlocks());
    }

    public void handleEvent(BackupNotReadyEvent event) {
        history.backupNotReady(event.getBackupEntity(), event.getNotReadyCode());
    }

    public void handleEvent(PrivateKeyChangedEvent event) {
        history.privateKeyChanged(event.getBackupEntity(), event.isMatch(), event.getManifestPath());
    }

    public void handleEvent(PrivateKeyChecksumFailedEvent event) {
        history.privateKeyChecksumFailed(event.getBackupEntity(), event.getManifestPath());
    }

    /**
     * The copy of an archive was made again from the destination (e.g. one deleted for another data key), or a
     * destination's to-do list was lost: a scan queues again what the destination lacks.
     */
    public void handleEvent(RescanEvent event) {
        // This is the rescan without arguments, unlike the scan command's rescan(true, false).
        getBackupPathsManager().rescan();
    }

    @Override
    public String toString() {
        return "BackupController[" + super.toString() + ", schedule=" + schedule + "]";
    }
}
