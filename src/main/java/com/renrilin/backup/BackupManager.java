/*
 * Runs the sending side of backup on top of the archive-keeping parent. setUp creates the
 * file-scanning paths manager and the destination selector, start and stop pass through to the
 * scanner, and most state changes end in wakeupSelector so the selector runs a pass. Destinations
 * are the BackupTarget entities in the parent's list, created on demand with a manifest copy under
 * the cache folder. The data key is held as two Blowfish ciphers and an MD5 checksum under their
 * own monitor, and a changed key is announced to connected destinations. Call setUp before start,
 * and tearDown stops the selector and scanner before the parent.
 */
package com.renrilin.backup;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.exception.BackupException;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.message.manifest.PrivateKeyChangedMessage;
import com.renrilin.backup.path.BackupPathsManager;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.direct.DirectMessageProvider;
import com.renrilin.os.RootPaths;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The backup manager of a computer that also backs up: besides the archives it keeps for others
 * (TargetBackupManager) it has the destinations it backs up to (BackupTarget), the scanning of the
 * selected files (BackupPathsManager), the selector that picks the destination to back up to, and
 * the key that encrypts the data.
 */
public abstract class BackupManager extends TargetBackupManager {

    private static final Logger log = Logger.getLogger(BackupManager.class.getName());

    /**
     * Wait in ms before a file that failed is tried again: hosted destinations are further away,
     * so their retries are spaced out more.
     */
    private static final long FILE_RETRY_DELAY = 15L * 60L * 1000L;
    /**
     * In numbers, 15 min is 900000 ms and 60 min is 3600000 ms; getFileRetryDelay picks between
     * them.
     */
    private static final long HOSTED_FILE_RETRY_DELAY = 60L * 60L * 1000L;

    /**
     * One instance is used so that the listener registered in setUp is the very object removed in
     * tearDown.
     */
    private final IListener listener = new Listener(this);
    /**
     * Guards the two ciphers and the checksum together, so a reader never mixes ciphers of one key
     * with the checksum of another. It is separate from this object's lock, so key reads do not
     * wait on setUp or tearDown.
     */
    private final Object keyMonitor = new Object();
    private Blowfish128 cipher128;
    private Blowfish448 cipher448;
    /**
     * MD5 of the current key, or null when no key is set; setDataKey compares against it to tell a
     * new key from a repeat.
     */
    private MD5Value dataKeyChecksum;

    private RootPaths roots;
    /**
     * Created once in setUp and kept across tearDown, so a later setUp reuses and sets up the same
     * instance again.
     */
    private BackupPathsManager backupPathsManager;
    /**
     * Non-null only between setUp and tearDown; wakeupSelector does nothing while it is null.
     */
    private BackupSelector selector;

    protected BackupManager(BackupManagerContext context) {
        super(context);
    }

    // ---------------------------------------------------------------------------------------------
    // Set up / tear down / start / stop
    // ---------------------------------------------------------------------------------------------

    @Override
    public void setUp(ILicense license, Collection<IBackupIdentity> sourceIdentities, IBackupListener backupListener) {
        super.setUp(license, sourceIdentities, backupListener);
        // The check-then-create runs under this lock, so two setUp calls cannot build two
        // selectors or two paths managers.
        synchronized (this) {
            if (backupPathsManager == null) {
                backupPathsManager = new BackupPathsManager(this);
            }
            // This runs on every setUp, including for a paths manager kept from an earlier setUp
            // and tearDown.
            backupPathsManager.setUp();
            for (BackupTarget target : getBackupTargets()) {
                // Every destination already known is handed over here, while createBackupTarget
                // hands over each new one as it is made.
                backupPathsManager.addExistingTarget(target);
            }
            if (selector == null) {
                selector = new BackupSelector(this);
                // A selector is started only when it is newly created, so repeated setUp calls
                // never start a second one.
                selector.start(true);
            }
        }
        // The listener is registered after the selector exists, so the wakeup from a
        // LastModifiedEvent has a selector to reach.
        getConfig().backupPaths.lastModified.addListener(listener, BackupPathsConfig.Events.LastModifiedEvent.class);
        wakeupSelector(WakeupCode.SetUp);
    }

    @Override
    public void tearDown() {
        // The listener is removed first, so no event wakes the selector while it is being stopped.
        getConfig().backupPaths.lastModified.removeListener(listener);
        BackupSelector s;
        BackupPathsManager bpm;
        // Both fields are read under the lock, but stop and tearDown run after it is released, so
        // this manager's monitor is not held while they work. Only the selector is cleared; the
        // paths manager stays for reuse.
        synchronized (this) {
            s = selector;
            selector = null;
            bpm = backupPathsManager;
        }
        if (s != null) {
            s.stop();
        }
        if (bpm != null) {
            bpm.tearDown();
        }
        // The parent is torn down last, after the parts that work on its entities have stopped.
        super.tearDown();
    }

    /**
     * Starts backing up: the scanning of the selected files runs and the selector picks a
     * destination.
     */
    @Override
    public void start() {
        super.start();
        BackupPathsManager bpm = getBackupPathsManager();
        // The paths manager is null when start comes before setUp, and then only the parent
        // starts.
        if (bpm != null) {
            bpm.start();
        }
        wakeupSelector(WakeupCode.StartBackupManager);
    }

    @Override
    public void stop() {
        super.stop();
        BackupPathsManager bpm = getBackupPathsManager();
        if (bpm != null) {
            bpm.stop();
        }
        wakeupSelector(WakeupCode.StopBackupManager);
    }

    @Override
    public synchronized void enableBackup(boolean enable, BackupNotReadyCode notReadyCode) {
        super.enableBackup(enable, notReadyCode);
        wakeupSelector(enable ? WakeupCode.EnableBackup : WakeupCode.DisableBackup);
    }

    /**
     * Makes the selector run a pass now.
     */
    public void wakeupSelector(WakeupCode wakeupCode) {
        // The field is read once into a local, so a tearDown that clears it between the null check
        // and the call cannot cause a NullPointerException.
        BackupSelector s = selector;
        if (s != null) {
            s.wakeup(wakeupCode);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Destinations
    // ---------------------------------------------------------------------------------------------

    /**
     * The archive of each source lives in its own folder, named by its guid, below the configured
     * manifest path. A child (folder archive) keeps the archive of this computer, its source.
     */
    @Override
    protected String buildManifestPath(IBackupIdentity source) {
        String root = super.buildManifestPath(source);
        // A null or empty root is returned unchanged, with no guid folder added.
        if (!LangUtils.hasValue(root)) {
            return root;
        }
        // For example, with root "/backups" and this computer's guid 42, source guid 7 gives
        // "/backups/7", while a child source gives "/backups/42".
        long sourceGuid = source.isChild() ? getSelf().getGuid() : source.getGuid();
        return new File(root, String.valueOf(sourceGuid)).getPath();
    }

    /**
     * Joins a destination whose archive this computer keeps itself (a child: a folder archive) to
     * that archive over a session inside this process.
     *
     * @return false when there is no such pair or it is already connected
     */
    public boolean connectLocalTarget(final long targetGuid) {
        final long sourceGuid = getSelf().getGuid();
        final BackupTarget target = getBackupTarget(targetGuid);
        final BackupSource source = getBackupSource(sourceGuid, targetGuid);
        // This returns false when either end is missing or the destination already has a session,
        // so a second call does not open a duplicate pair.
        if (target == null || source == null || target.isConnected()) {
            return false;
        }
        // A new provider is made per call, pairing the two in-process sessions opened below.
        DirectMessageProvider provider = new DirectMessageProvider();
        try {
            // both ends get their receivers (sessionCreated) before either sends (sessionReady)
            provider.openLocalSession(new ISessionListener() {
                public void sessionCreated(Session session) {
                    // The local session's side plays the archive keeper for this computer as
                    // source, and it authorizes once the session is ready.
                    connectSource(sourceGuid, targetGuid, session);
                }

                public void sessionReady(Session session) {
                    authorizeSource(sourceGuid, targetGuid);
                }

                public void sessionEnded(Session session) {
                    source.disconnect(session);
                }
            }, null);
            provider.openRemoteSession(new ISessionListener() {
                public void sessionCreated(Session session) {
                    // The remote session's side is the destination; connectTarget attaches it,
                    // authorizes it and wakes the selector.
                    connectTarget(targetGuid, session);
                }

                public void sessionReady(Session session) {
                }

                public void sessionEnded(Session session) {
                    target.disconnect(session);
                }
            }, null);
            // True only means both sessions opened without an IOException.
            return true;
        }
        catch (IOException e) {
            log.log(Level.WARNING, "Unable to connect the local archive of target " + targetGuid + ", " + e, e);
            return false;
        }
    }

    public List<BackupTarget> getBackupTargets() {
        // A new list is built on each call, so callers can iterate it without holding the entities
        // monitor.
        List<BackupTarget> list = new ArrayList<BackupTarget>();
        for (BackupEntity entity : getBackupEntities()) {
            if (entity instanceof BackupTarget) {
                list.add((BackupTarget) entity);
            }
        }
        return list;
    }

    public BackupTarget getBackupTarget(long targetGuid) {
        BackupEntity entity = getBackupEntity(true, getSelf().getGuid(), targetGuid);
        // An entity of any other type found for the pair is reported as null.
        return entity instanceof BackupTarget ? (BackupTarget) entity : null;
    }

    /**
     * Adds the destination this computer backs up to; its local copy of the destination's manifest
     * lives in the cache folder, named by the destination's guid. An existing one is returned.
     */
    public BackupTarget createBackupTarget(IBackupIdentity targetIdentity) throws BackupException {
        try {
            BackupTarget target;
            boolean created = false;
            // The lookup and add run under entitiesMonitor, so two callers creating the same guid
            // get one target. The follow-up work below runs outside the lock and only for the
            // caller that created it.
            synchronized (entitiesMonitor) {
                target = getBackupTarget(targetIdentity.getGuid());
                if (target == null) {
                    String cachePath = getConfig().cachePath.getValue();
                    if (LangUtils.hasValue(cachePath)) {
                        // the queue's to-do files and the copy of the destination's manifest live here
                        new File(cachePath).mkdirs();
                    }
                    // With cache path "/cache" and target guid 99 this gives "/cache/99"; with no
                    // cache path it is null.
                    String manifestPath = LangUtils.hasValue(cachePath)
                            ? new File(cachePath, String.valueOf(targetIdentity.getGuid())).getPath() : null;
                    BackupEntityContext ctx = new BackupEntityContext(this, manifestPath, getSelf(), targetIdentity);
                    target = new BackupTarget(ctx, targetIdentity.isTarget());
                    addBackupEntity(target);
                    created = true;
                }
            }
            if (created) {
                log.fine("Backup target created - " + target);
                if (target.isUsingForBackup()) {
                    // The manifest is initialized only for a destination in use for backup.
                    target.getManifestMgr().initialize();
                }
                // The paths manager is read without the lock and is null before setUp; a target
                // made then is handed over later by setUp's loop over the existing targets.
                BackupPathsManager bpm = backupPathsManager;
                if (bpm != null) {
                    bpm.addNewTarget(target);
                }
                wakeupSelector(WakeupCode.UsingForBackup);
            }
            return target;
        }
        catch (Exception e) {
            // Any exception, runtime ones included, comes out as a BackupException naming the
            // target.
            throw new BackupException("Exception creating backup target! target=" + targetIdentity + ", " + e, e);
        }
    }

    /**
     * Attaches the session to the destination and authorizes it.
     *
     * @return false when there is no such destination
     */
    public boolean connectTarget(long targetGuid, Session session) {
        BackupTarget target = getBackupTarget(targetGuid);
        // A null session is also rejected, although the log line names only the target guid.
        if (target == null || session == null) {
            log.warning("No backup target to connect for targetGuid=" + targetGuid);
            return false;
        }
        // Attaching comes before authorizing, and the selector is woken afterwards to validate the
        // targets.
        target.connect(session);
        target.authorize();
        wakeupSelector(WakeupCode.ValidateTargets);
        return true;
    }

    public synchronized BackupPathsManager getBackupPathsManager() {
        return backupPathsManager;
    }

    /**
     * @return the roots (volumes) of this computer
     */
    public synchronized RootPaths getRoots() {
        // The roots are built on the first call and then kept for the life of this manager.
        if (roots == null) {
            roots = RootPaths.getRootPaths();
        }
        return roots;
    }

    /**
     * @return how long in ms a failed file waits before it is tried again
     */
    public long getFileRetryDelay(boolean hostedDestination) {
        return hostedDestination ? HOSTED_FILE_RETRY_DELAY : FILE_RETRY_DELAY;
    }

    /**
     * The real-time file watcher could not be started; scanning still finds the changes.
     */
    public void watcherUnavailable() {
        log.warning("Real-time file watcher is unavailable; changes are found by scanning only.");
    }

    // ---------------------------------------------------------------------------------------------
    // Retention
    // ---------------------------------------------------------------------------------------------

    /**
     * @return the configured version retention policy
     */
    public RetentionPolicy getRetentionPolicy() {
        return getConfig().getVersionRetentionPolicy();
    }

    @Override
    public RetentionPolicy getRetentionPolicy(BackupEntity backupEntity) {
        // The entity is not used, so every entity gets the one configured policy.
        return getRetentionPolicy();
    }

    /**
     * The time of the backup paths moved (the selection or the retention policy changed): the
     * connected destinations validate again, so they take the paths and the policy now instead of
     * at their next connect.
     */
    public void handleEvent(BackupPathsConfig.Events.LastModifiedEvent event) {
        for (BackupTarget target : getBackupTargets()) {
            // Only connected destinations are flagged here; the others get the new paths and
            // policy when they next connect.
            if (target.isConnected()) {
                target.setValidationNeeded(true);
            }
        }
        wakeupSelector(WakeupCode.ValidateTargets);
    }

    // ---------------------------------------------------------------------------------------------
    // Data key
    // ---------------------------------------------------------------------------------------------

    /**
     * Sets the key that encrypts the backup data (null removes it). With notify, the connected
     * destinations are told the checksum of the new key so they can drop archives made with
     * another key.
     */
    public void setDataKey(byte[] dataKey, boolean notify) {
        MD5Value checksum;
        synchronized (keyMonitor) {
            // A null or empty key clears all three fields and returns at once, so notify is
            // ignored on removal.
            if (dataKey == null || dataKey.length == 0) {
                cipher128 = null;
                cipher448 = null;
                dataKeyChecksum = null;
                log.info("Data key removed");
                return;
            }
            cipher128 = new Blowfish128(dataKey);
            cipher448 = new Blowfish448(dataKey);
            checksum = new MD5Value(MD5.generateChecksum(dataKey));
            // A first key after none counts as changed. Setting the same key again rebuilds the
            // ciphers but then returns without logging or notifying.
            boolean changed = dataKeyChecksum == null || !dataKeyChecksum.equals(checksum);
            dataKeyChecksum = checksum;
            if (!changed) {
                return;
            }
        }
        // The notification runs outside keyMonitor, so sending messages never holds up cipher
        // readers.
        log.info("Data key set, notify=" + notify);
        if (notify) {
            for (BackupTarget target : getBackupTargets()) {
                if (target.isConnected()) {
                    try {
                        // Only the checksum of the key is sent, never the key itself.
                        target.sendMessage(new PrivateKeyChangedMessage(checksum));
                        target.setValidationNeeded(true);
                    }
                    catch (Throwable e) {
                        log.log(Level.INFO, "Unable to send private key change to " + target + ", " + e, e);
                    }
                }
            }
            // The selector is woken once, after all targets are flagged.
            wakeupSelector(WakeupCode.ValidateTargets);
        }
    }

    public boolean hasPrivateKey() {
        synchronized (keyMonitor) {
            // Both ciphers are set and cleared together, so testing one of them is enough.
            return cipher448 != null;
        }
    }

    public Blowfish128 getCipher128() {
        synchronized (keyMonitor) {
            return cipher128;
        }
    }

    public Blowfish448 getCipher448() {
        synchronized (keyMonitor) {
            return cipher448;
        }
    }

    @Override
    public String toString() {
        // This takes keyMonitor through hasPrivateKey, so toString waits while a key is being set.
        return "BackupManager[" + super.toString() + ", hasPrivateKey=" + hasPrivateKey() + "]";
    }
}
