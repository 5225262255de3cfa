/*
 * Keeps the registry of backup entities this machine handles, keyed by kind, source guid and
 * target guid, and drives their lifecycle and throttling. setUp must run first: it creates the
 * event publisher and the backup and replace work queues, registers a source for each given
 * identity, and hooks the throttle-rate config listeners; before that, enqueue, send and listener
 * calls do nothing. start, stop and enableBackup start or stop archive maintenance and pass
 * readiness to every registered BackupSource. The entity map is guarded by entitiesMonitor, and
 * lookups hand back copies so callers can iterate without holding that lock. Subclasses supply
 * hosted-destination status, related identities and identity properties.
 */
package com.renrilin.backup;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.exception.BackupException;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceManager;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.event.QueuePublisher;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.queue.ABackgroundWork;
import com.renrilin.queue.BackgroundWorkQueue;
import com.renrilin.utils.Throttler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class TargetBackupManager implements IBackupManager
{
    private static final Logger log = Logger.getLogger(TargetBackupManager.class.getName());

    /**
     * Used only for send-rate reads and limits, and only when it is a nio MessageProvider.
     */
    private final IMessageProvider provider;
    private final IBackupIdentity self;
    private final BackupConfig backupConfig;
    /**
     * Keys come from getKey, so a source entity and a target entity with the same guids are stored
     * under different keys ("BS" vs "BT" prefix).
     */
    private final Map<String, BackupEntity> entities = new HashMap<String, BackupEntity>();
    /**
     * Zero-length array used only as the lock for entities; every read or write of the map
     * synchronizes on it.
     */
    protected final Object[] entitiesMonitor = new Object[0];
    private QueuePublisher publisher;
    private boolean started;
    /**
     * null means backup is enabled; otherwise it holds the reason given to enableBackup when
     * backup was disabled.
     */
    private BackupNotReadyCode backupDisabledCode;
    private ILicense license;
    /**
     * Starts true; setActive and setIdle flip it and pick which config rate sets the throttler's
     * run duration.
     */
    private boolean idle = true;
    private boolean setUp;

    private BackgroundWorkQueue workQueue;
    private BackgroundWorkQueue replaceQueue;

    private boolean currentBackupEntitySiteLocal;
    private final ArchiveMaintenanceManager maintenanceManager;
    private final VolumeWatcher volumeWatcher;
    private final Throttler throttler;

    private final IListener listener = new Listener(this);

    protected TargetBackupManager(BackupManagerContext context) {
        this.provider = context.getProvider();
        this.self = context.getSelf();

        this.backupConfig = context.getBackupConfig();
        this.volumeWatcher = context.getVolumeWatcher();
        this.throttler = new Throttler(1000L);
        this.maintenanceManager = context.getMaintenanceManager();
        // Gives the maintenance manager this manager before start, stop or enableBackup can start
        // or stop it.
        this.maintenanceManager.init(this);
    }

    public BackupConfig getConfig() {
        return backupConfig;
    }

    public Class<? extends ManifestManager> getManifestManagerClass() {
        return ManifestManager.class;
    }

    public ArchiveMaintenanceManager getMaintenanceManager() {
        return maintenanceManager;
    }

    public VolumeWatcher getVolumeWatcher() {
        return volumeWatcher;
    }

    public void performBackupEntityCheck() {

    }

    public Throttler getThrottler() {
        return throttler;
    }

    public IBackupIdentity getSelf() {
        return self;
    }

    public abstract BackupSourceIdentityProperties getBackupSourceIdentityProperties(long guid);

    public void enqueueBackupWork(ABackupWork work) {
        if (workQueue != null)
            workQueue.enqueue(work);
    }

    public void enqueueReplaceWork(ABackupWork work) {
        if (replaceQueue != null)
            replaceQueue.enqueue(work);
    }

    /**
     * Drains both queues, gathers the entities whose work was pending into one map keyed by id
     * pair, then closes each entity's session once, even if it had several queued items.
     */
    public void resetWorkQueues() {
        log.info("Resetting work queue");
        // relies on queue being cleared of the item first
        HashMap<String, BackupEntity> cleared = new HashMap<String, BackupEntity>();

        if (workQueue != null) {
            clearWorkQueue(workQueue, cleared);
        }
        if (replaceQueue != null) {
            clearWorkQueue(replaceQueue, cleared);
        }

        // make sure you disconnect them as needed.
        log.info("Resetting work queue- num to disconnect=" + cleared.size());
        for (BackupEntity be : cleared.values()) {
            log.info("Resetting work queue: disconnecting " + be.getIdPair());
            be.closeSession();
        }
    }

    private void clearWorkQueue(BackgroundWorkQueue queue, HashMap<String, BackupEntity> cleared) {
        // Only ABackupWork items carry an entity; other background work is dropped without
        // disconnecting anything.
        ABackgroundWork[] items = queue.clear();
        for (int i = 0; i < items.length; i++) {
            ABackgroundWork item = items[i];
            if (item instanceof ABackupWork) {
                ABackupWork bw = (ABackupWork) item;
                BackupEntity be = bw.getBackupEntity();
                // Keying by id pair collapses repeated items for the same entity into a single
                // entry.
                cleared.put(be.getIdPair(), be);
            }
        }
    }

    /**
     * No retention policy at this level; null is returned for every entity.
     */
    public RetentionPolicy getRetentionPolicy(BackupEntity backupEntity) {
        return null;
    }

    /**
     * The publisher is created before addBackupListener because that call is ignored while the
     * publisher is null; queue sizes come from the numBackupWorkers and numReplaceWorkers config
     * values.
     */
    public void setUp(ILicense license, Collection<IBackupIdentity> sourceIdentities, IBackupListener backupListener) {
        assert license != null;
        assert backupListener != null;
        assert sourceIdentities != null;
        this.license = license;

        this.publisher = new QueuePublisher("BackupMgr");
        this.workQueue = new BackgroundWorkQueue("Backup", backupConfig.numBackupWorkers.getValue().intValue());
        this.replaceQueue = new BackgroundWorkQueue("Replace", backupConfig.numReplaceWorkers.getValue().intValue());
        addBackupListener(backupListener);

        // A failure for one identity is logged and skipped so the rest still get registered; with
        // addToRelated false, already registered related sources are not updated with the new one.
        for (IBackupIdentity source : sourceIdentities) {
            try {
                createBackupSource(source, false);
            } catch (BackupException e) {
                log.log(Level.WARNING, "Exception creating backup source! source=" + source + ", - e=" + e, e);
            }
        }

        backupConfig.idleThrottleRate.addListener(listener, BackupConfig.Events.IdleThrottleRateModifiedEvent.class);
        backupConfig.activeThrottleRate.addListener(listener, BackupConfig.Events.ActiveThrottleRateModifiedEvent.class);
        volumeWatcher.start();

        // Set only after every step above has completed, so isSetUp stays false if any of them
        // throws.
        this.setUp = true;
    }

    /**
     * Unhooks the config listeners and stops the volume watcher, then closes the publisher,
     * removes and closes every entity, and closes both queues; the queue and publisher fields keep
     * their objects.
     */
    public void tearDown() {
        backupConfig.idleThrottleRate.removeListener(listener);
        backupConfig.activeThrottleRate.removeListener(listener);

        volumeWatcher.stop();

        if (this.publisher != null) {
            this.publisher.close();
        }
        closeBackupEntities();

        if (workQueue != null) {
            workQueue.close();
        }
        if (replaceQueue != null) {
            replaceQueue.close();
        }

        this.setUp = false;
        SystemOut.info(this.getClass(), "tearDown", "Backup torn down.");
    }

    public boolean isSetUp() {
        return setUp;
    }

    public void start() {
        boolean changed = false;
        // The check and the flag change happen under the instance lock, so among concurrent calls
        // only one sees the state change, starts maintenance and notifies the sources.
        synchronized (this) {
            if (!isStarted()) {
                this.started = true;
                changed = true;
                this.maintenanceManager.start();
            }
        }

        // backup ready outside the sync block
        if (changed) {
            backupReady(true, BackupNotReadyCode.NOT_AVAILABLE);
        }
    }

    public void stop() {
        boolean changed = false;
        synchronized (this) {
            // Mirrors start: only the call that actually clears the flag stops maintenance and
            // tells the sources backup is not ready.
            if (isStarted()) {
                this.started = false;
                changed = true;
                this.maintenanceManager.stop();
            }
        }

        // backup ready outside the sync block
        if (changed) {
            backupReady(false, BackupNotReadyCode.NOT_AVAILABLE);
        }
    }

    public boolean isBackupEnabled() {
        return backupDisabledCode == null;
    }

    public final BackupNotReadyCode getBackupDisabledCode() {
        return backupDisabledCode;
    }

    /**
     * Unlike start and stop, this acts even when the state is unchanged, and it notifies all
     * sources while holding the instance lock.
     */
    public synchronized void enableBackup(boolean enable, BackupNotReadyCode notReadyCode) {
        logEnter("enableBackup", "previous backupDisabledCode=" + backupDisabledCode + ", enable=" + enable + ", notReadyCode=" + notReadyCode);

        if (enable) {
            this.backupDisabledCode = null;
            this.maintenanceManager.start();
        } else {
            this.backupDisabledCode = notReadyCode;
            this.maintenanceManager.stop();
        }
        // Disabling with a null notReadyCode would leave isBackupEnabled reporting true; this
        // assert catches that when assertions are on.
        assert enable ? backupDisabledCode == null : backupDisabledCode != null;
        backupReady(enable, notReadyCode);
    }

    /**
     * Each listener is wrapped in a new Listener subscribed to IBackupEvent; before setUp creates
     * the publisher the call is ignored.
     */
    public void addBackupListener(IBackupListener listener) {
        if (this.publisher != null)
            publisher.addListener(new Listener(listener), IBackupEvent.class);
    }

    public boolean isStarted() {
        return this.started;
    }

    public ILicense getLicense() {
        return this.license;
    }

    public boolean isSourceBackupAllowed() {
        return true;
    }

    public void setLicense(ILicense license) {
        this.license = license;
    }

    public boolean isCurrentBackupEntitySiteLocal() {
        return currentBackupEntitySiteLocal;
    }

    /**
     * Ignored for hosted destinations or when the value is unchanged; a real change reapplies the
     * current idle or active throttle duration through idleCheck.
     */
    public final void setCurrentBackupEntitySiteLocal(boolean currentBackupEntitySiteLocal, String msg) {
        if (!isHostedDestination() && this.currentBackupEntitySiteLocal != currentBackupEntitySiteLocal) {
            this.currentBackupEntitySiteLocal = currentBackupEntitySiteLocal;
            log.info("Setting site local to " + currentBackupEntitySiteLocal + "; " + msg);
            idleCheck();
        }
    }

    /**
     * Both send methods do nothing until setUp has created the publisher.
     */
    public void sendEvent(IBackupEvent event) {
        if (this.publisher != null)
            publisher.send(event);
    }

    public void sendEventSynchronously(IBackupEvent event) {
        if (this.publisher != null)
            publisher.sendSynch(event);
    }

    /**
     * Public entry always passes addToRelated true, so related sources already registered under
     * the same target are linked back to this one.
     */
    public BackupSource createBackupSource(IBackupIdentity source) throws BackupException {
        return createBackupSource(source, true);
    }

    /**
     * @param source       either the local source or target machine
     * @param addToRelated if the related sources should be created also
     */
    private BackupSource createBackupSource(IBackupIdentity source, boolean addToRelated) throws BackupException {
        if (finer()) {
            logEnter("createBackupSource", "source" + source + ", addToRelated=" + addToRelated);
        }

        try {
            // These values are read from the identity as passed, before any swap below, so a child
            // identity still supplies the manifest path, allotment and isSource flag.
            String manifestPath = buildManifestPath(source);
            long allottedCapacity = source.getAllotted();
            boolean allottedForAllRelated = source.isAllottedForAllRelated();
            boolean isUsingForBackup = source.isSource();
            boolean child = source.isChild();
            // if this guy is a child, then it becomes the target
            IBackupIdentity target;
            // With self guid 7 and identity guid 42, a plain identity is stored under "BS42|7",
            // while a child is stored with self as source under "BS7|42".
            if (child) {
                log.fine("Child source, flipping to be the target. " + source);
                target = source;
                source = self;
            } else {
                target = self;
            }
            boolean created = false;
            BackupSource backupSource;
            // Lookup and insert share one critical section, so two concurrent calls for the same
            // pair create only one BackupSource.
            synchronized (this.entitiesMonitor) {
                backupSource = getBackupSource(source.getGuid(), target.getGuid());
                if (backupSource == null) {
                    BackupEntityContext ctx = new BackupEntityContext(this, manifestPath, source, target);
                    backupSource = new BackupSource(ctx, isUsingForBackup);
                    addBackupEntity(backupSource);
                    created = true;
                    log.fine("Backup source created - " + backupSource);
                }
            }
            // Runs for existing sources too, so registering an identity again refreshes its
            // allotted capacity.
            backupSource.setAllottedCapacity(allottedCapacity, allottedForAllRelated);
            // only do this if we created the source. we do not want to recreate the source when it exists
            if (created) {
                ManifestManager mgr = backupSource.getManifestMgr();
                // The manifest is initialized only for a newly created source whose manifest is
                // available and that is either used for backup or already has stored properties.
                if (mgr.isAvailable() && (backupSource.isUsingForBackup() || mgr.propertiesExists())) {
                    try {
                        // skip initialize while a migration is pending
                        if (!mgr.getProperties().isMigrationNeeded())
                            mgr.initialize();
                        else
                            log.info("Migration needed, skipping initialize when creating backup source! " + backupSource);
                    } catch (IOException e) {
                        // The failure is only logged; the source stays registered and is still
                        // returned.
                        log.info("Exception getting properties when creating backup source! " + backupSource + ", " + e);
                    }
                }

                // For a non-child identity, source is still the original identity, so related
                // identities are looked up by its guid.
                if (!child) {
                    Collection<IBackupIdentity> relatedSources = getRelatedSourceIdentities(source.getGuid());
                    if (relatedSources != null) {
                        backupSource.addRelatedSources(relatedSources);
                        if (addToRelated) {
                            for (IBackupIdentity relatedSource : relatedSources) {
                                // Related sources not yet registered under this target are only
                                // logged; each one records this source when it is later created
                                // itself.
                                BackupSource relatedBackupSource = getBackupSource(relatedSource.getGuid(), target.getGuid());
                                if (relatedBackupSource != null) {
                                    relatedBackupSource.addRelatedSource(source);
                                } else {
                                    log.finer("BackupSource NOT FOUND for relatedSource=" + relatedSource);
                                }
                            }
                        }
                    }
                }
            }
            return backupSource;
        } catch (Exception e) {
            throw new BackupException("Exception creating backup source! source=" + source + ", - e=" + e, e);
        }
    }

    /**
     * Default uses the identity's own manifest path; subclasses can override it to place manifests
     * elsewhere.
     */
    protected String buildManifestPath(IBackupIdentity source) {
        String manifestPath = source.getManifestPath();
        return manifestPath;
    }

    public abstract boolean isHostedDestination();

    protected abstract Collection<IBackupIdentity> getRelatedSourceIdentities(long guid);

    /**
     * @param sourceGuid  guid of the source to connect
     * @param targetGuid  guid of the target identity
     * @param session     session object to be associated with the source
     * @return true if source was connected.  false if the source was not found
     */
    public boolean connectSource(long sourceGuid, long targetGuid, Session session) {
        if (finer()) {
            logEnter("connectSource", "sourceGuid=" + sourceGuid + ", session=" + session);
        }

        if (session == null) {
            // no session to connect with, so just return false
            log.warning("Session is null while connecting sourceGuid=" + sourceGuid);
            return false;
        }

        // Only the source-side entity (BS key) is looked up; a BackupTarget with the same guids is
        // never connected here.
        BackupSource backupSource = getBackupSource(sourceGuid, targetGuid);

        if (backupSource != null) {
            backupSource.connect(session);
            return true;
        }

        log.warning("No backup source for sourceGuid=" + sourceGuid);
        return false;
    }

    /**
     * @return the <code>BackupSource</code> that was authorized; null if no backup source exists for sourceId
     */
    public BackupSource authorizeSource(long sourceGuid, long targetGuid) {
        if (finer()) {
            logEnter("authorizeSource", "sourceGuid=" + sourceGuid);
        }

        BackupSource backupSource = getBackupSource(sourceGuid, targetGuid);
        if (backupSource != null) {
            // After authorizing, the source is told backup is ready, using NOT_AVAILABLE as the
            // code, the same one start passes.
            backupSource.authorize();

            // tell backup source that backup is ready
            backupSource.backupReady(BackupNotReadyCode.NOT_AVAILABLE);
        } else {
            log.warning("No BackupSource for sourceGuid=" + sourceGuid);
        }

        return backupSource;
    }

    public boolean disconnect(long uid, Session session) {
        // Precondition: uid is positive; the check only runs when assertions are on.
        assert uid > 0;

        boolean disconnected = false;
        Collection<BackupEntity> copy = getBackupEntities(uid);
        // Every entity whose remote id matches uid is asked to disconnect; the returned value is
        // the result for the last one in the copy, and false when none match.
        for (BackupEntity entity : copy) {
            disconnected = entity.disconnect(session);
        }
        return disconnected;
    }

    public boolean disconnect(boolean backupTarget, long sourceId, long targetId) {
        boolean disconnected = false;
        BackupEntity be = getBackupEntity(backupTarget, sourceId, targetId);
        // Only a registered, connected entity is disconnected, using its own current session.
        if (be != null && be.isConnected()) {
            Session session = be.getSession();
            disconnected = be.disconnect(session);
        }
        return disconnected;
    }

    protected double getAverageSendRate() {
        // Only the nio MessageProvider exposes a send rate; any other provider gives 0 here and
        // setSendRateLimit does nothing.
        if (this.provider instanceof MessageProvider) {
            return ((MessageProvider) provider).getAverageSendRate();
        } else {
            return 0;
        }
    }

    protected void setSendRateLimit(long bytesPerSecond) {
        if (this.provider instanceof MessageProvider) {
            ((MessageProvider) provider).setSendRateLimit(bytesPerSecond);
        }
    }

    public List<BackupEntity> getEntities() {
        List<BackupEntity> list;
        synchronized (this.entitiesMonitor) {
            // Copies the values under the lock so callers can iterate while the map keeps
            // changing.
            list = new ArrayList<BackupEntity>(this.entities.values());
        }
        return list;
    }

    public final BackupEntity getBackupEntity(boolean backupTarget, long sourceId, long targetId) {
        BackupEntity entity;
        synchronized (this.entitiesMonitor) {
            String key = getKey(backupTarget, sourceId, targetId);
            entity = this.entities.get(key);
        }
        return entity;
    }

    protected void addBackupEntity(BackupEntity entity) {
        synchronized (this.entitiesMonitor) {
            this.entities.put(getKey(entity), entity);
        }
    }

    /**
     * The entity is removed under the lock but closed outside it, so closeEntity never runs while
     * entitiesMonitor is held.
     */
    protected boolean removeBackupEntity(boolean backupTarget, long sourceId, long targetId) {
        BackupEntity entity = null;
        synchronized (this.entitiesMonitor) {
            entity = this.entities.remove(getKey(backupTarget, sourceId, targetId));
        }
        if (entity != null) {
            entity.closeEntity();
        }
        return entity != null;
    }

    protected boolean deleteBackupEntity(BackupEntity entity) {
        synchronized (this.entitiesMonitor) {
            // The parameter is replaced by whatever the map held under that entity's key; if
            // nothing was mapped, nothing is closed or deleted and false is returned.
            entity = this.entities.remove(getKey(entity));
        }

        if (entity != null) {
            log.info("DELETING backup entity! - entity=" + entity);
            entity.closeEntity();
            // Beyond closing it, deleting removes the manifest and marks the entity as no longer
            // used for backup.
            entity.getManifestMgr().delete();
            entity.setUsingForBackup(false, true);
        }
        return entity != null;
    }

    protected Collection<BackupEntity> getBackupEntities(Session session) {
        List<BackupEntity> found = new ArrayList<BackupEntity>();
        synchronized (this.entitiesMonitor) {
            for (BackupEntity entity : this.entities.values()) {
                Session s = entity.getSession();
                // Entities without a session are skipped; the match uses Session.equals.
                if (s != null && s.equals(session)) {
                    found.add(entity);
                }
            }
        }
        return found;
    }

    protected Collection<BackupEntity> getBackupEntities(long uid) {
        List<BackupEntity> found = new ArrayList<BackupEntity>();
        synchronized (this.entitiesMonitor) {
            for (BackupEntity entity : this.entities.values()) {
                if (entity.getRemoteId() == uid) {
                    found.add(entity);
                }
            }
        }
        return found;
    }

    protected void closeBackupEntities() {
        synchronized (this.entitiesMonitor) {
            // Unlike removeBackupEntity, each entity is closed while entitiesMonitor is still
            // held; removing through the iterator keeps the map valid during the loop.
            for (Iterator<BackupEntity> iter = this.entities.values().iterator(); iter.hasNext();) {
                BackupEntity entity = iter.next();
                iter.remove();
                entity.closeEntity();
            }
        }
    }

    public List<BackupEntity> getBackupEntities() {
        List<BackupEntity> list;
        synchronized (this.entitiesMonitor) {
            list = new ArrayList<BackupEntity>(this.entities.values());
        }
        return list;
    }

    public List<BackupSource> getBackupSources() {
        List<BackupSource> list;
        synchronized (this.entitiesMonitor) {
            // Sized to the whole map, then filtered so only BackupSource instances are returned.
            list = new ArrayList<BackupSource>(this.entities.size());
            for (BackupEntity entity : this.entities.values()) {
                if (entity instanceof BackupSource) {
                    list.add((BackupSource) entity);
                }
            }
        }
        return list;
    }

    public boolean isRemoteRestoreInProgress() {
        // Works on a copy so the map lock is not held while each source's restore state is read;
        // returns on the first source found restoring.
        List<BackupSource> sources = getBackupSources();
        for (BackupSource backupSource : sources) {
            if (backupSource.isRemoteRestoring()) {
                return true;
            }
        }
        return false;
    }

    // looks up the source that backs up to this machine
    public BackupSource getBackupSource(long sourceId) {
        return getBackupSource(sourceId, self.getGuid());
    }

    public BackupSource getBackupSource(BackupId backupId) {
        return getBackupSource(backupId.getSourceGuid(), backupId.getTargetGuid());
    }

    public BackupSource getBackupSource(long sourceGuid, long targetGuid) {
        BackupEntity entity = getBackupEntity(false, sourceGuid, targetGuid);
        // Looks up the source-side key only; returns null when nothing is registered or the entity
        // is not a BackupSource.
        return (entity != null && entity instanceof BackupSource) ? (BackupSource) entity : null;
    }

    // call backup ready on each source
    public void backupReady(boolean ready, BackupNotReadyCode notReadyCode) {
        // Iterates a copy, so sources are notified outside entitiesMonitor and the map may change
        // meanwhile.
        Collection<BackupSource> copy = getBackupSources();
        for (BackupSource source : copy) {
            if (ready) {
                source.backupReady(notReadyCode);
            } else {
                source.backupNotReady(notReadyCode);
            }
        }

    }

    public void removeBackupSource(long sourceId, long targetId) {
        removeBackupEntity(false, sourceId, targetId);
    }

    public void deleteBackupSource(BackupSource source) {
        deleteBackupEntity(source);
    }

    public void setActive() {
        idle = false;
        // Run duration is the active throttle rate times 10: a rate of 50 gives 500; a rate of 0
        // or less leaves the throttler's previous duration in place.
        int activeRunDuration = backupConfig.activeThrottleRate.getValue().intValue() * 10;
        if (activeRunDuration > 0) {
            throttler.setRunDuration(activeRunDuration);
        } else {
            log.finest("activeRunDuration is 0, not setting in throttler");
        }
    }

    public void setIdle(boolean force) {
        idle = true;
        // An idle rate of 20 gives a run duration of 200; unlike setActive, the result is applied
        // even when it is 0 or negative.
        int idleRunDuration = backupConfig.idleThrottleRate.getValue().intValue() * 10;
        throttler.setRunDuration(idleRunDuration);
    }

    public boolean isIdle() {
        return idle;
    }

    /**
     * Reapplies the duration for the current mode without changing it, so a new throttle rate or
     * site-local flag takes effect at once.
     */
    protected final void idleCheck() {
        if (isIdle()) {
            setIdle(false);
        } else {
            setActive();
        }
    }

    protected String getKey(BackupEntity entity) {
        // BackupTarget instances get "BT" keys and every other entity a "BS" key, matching the
        // backupTarget flag callers pass for lookups.
        return getKey(entity instanceof BackupTarget, entity.getSourceId(), entity.getTargetId());
    }

    // ================================================================================
    // Listeners
    // ================================================================================

    public void handleEvent(BackupConfig.Events.IdleThrottleRateModifiedEvent event) {
        // Either rate change reapplies the current mode's duration, even when the changed rate
        // belongs to the other mode.
        idleCheck();
    }

    public void handleEvent(BackupConfig.Events.ActiveThrottleRateModifiedEvent event) {
        idleCheck();
    }

    public boolean isBeingMoved(BackupSource backupSource) {
        return false;
    }

    // ================================================================================
    // Helper methods for dealing with maps and locks
    // ================================================================================

    protected final String getKey(boolean backupTarget, long sourceId, long targetId) {
        // A source entity with source 42 and target 7 gives "BS42|7"; the "|" keeps pairs such as
        // 4/27 and 42/7 on different keys.
        return (backupTarget ? "BT" : "BS") + sourceId + "|" + targetId;
    }

    // ================================================================================
    // Logging
    // ================================================================================
    protected static final boolean fine() {
        return log.isLoggable(Level.FINE);
    }

    protected static final boolean finer() {
        // Lets callers skip building log strings when FINER is off.
        return log.isLoggable(Level.FINER);
    }

    private void logEnter(String method, Object obj) {
        // Logger.entering records at FINER level.
        log.entering("TargetBackupManager", method, obj);
    }

    /**
     * Dumps the manager, each entity with its manifest stats, maintenance, volume watcher and
     * queues at CONFIG level; the entity list is a copy, so manifests are logged outside the map
     * lock.
     */
    public void log() {
        log.config("TargetBackupManager=" + this);
        log.config("TargetBackupManager.self=" + self);
        log.config("TargetBackupManager.license=" + this.license);
        log.config("TargetBackupManager.provider=" + this.provider);

        // log info for all of the entities
        List<BackupEntity> entities = getBackupEntities();
        for (BackupEntity entity : entities) {
            log.config("+++++++++++++++");
            log.config("TargetBackupManager.backupEntity=" + entity);
            log.config("TargetBackupManager.backupEntity.stats=" + entity.getManifestMgr().getStats());
            entity.getManifestMgr().log();
        }
        this.maintenanceManager.log();
        this.volumeWatcher.log();
        logWorkQueues();
    }

    public void logWorkQueues() {
        if (workQueue != null)
            workQueue.log();
        if (replaceQueue != null)
            replaceQueue.log();
    }

    public boolean hasCapacity(long targetId) {
        return true;
    }

    public boolean isBlocked(long targetId) {
        return false;
    }

    public boolean isLockedDown() {
        return false;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("TargetBackupManager[");
        buffer.append("setUp = ").append(setUp);
        buffer.append(", started = ").append(started);
        buffer.append(", idle = ").append(idle);
        boolean backupEnabled = isBackupEnabled();
        buffer.append(", backupEnabled = ").append(backupEnabled);
        // The disabled code is shown only when backup is disabled, since it is null otherwise.
        if (!backupEnabled)
            buffer.append(", backupDisabledCode = ").append(backupDisabledCode);
        buffer.append(", throttler = ").append(throttler);
        buffer.append("]");
        return buffer.toString();
    }
}
