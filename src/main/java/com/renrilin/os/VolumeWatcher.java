/*
 * Polls the machine's root volumes on a worker thread and tells registered handlers which volumes
 * appeared or disappeared since the last poll. initialize fills the cache and hands handlers the
 * starting set. Each doWork pass then runs performCheck and waits up to the delay on this object's
 * monitor. The cache is a map from root directory to Volume that is rebuilt on every pass.
 * Handlers live in a set guarded by this object's lock and are always notified through a copy of
 * that set.
 */
package com.renrilin.os;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Format42;
import com.renrilin.utils.AWorker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VolumeWatcher extends AWorker {

    private static final Logger     log                   = Logger.getLogger(VolumeWatcher.class.getName());

    /**
     * Ten seconds between checks, in milliseconds, for the no-argument constructor.
     */
    private static final long       DEFAULT_DELAY         = 10000;

    private final long              delay;
    private final Set<IVolumeHandler> handlers              = new HashSet<IVolumeHandler>();
    /**
     * Keyed by root directory, so two volumes reporting the same root collapse into one entry and
     * the later one wins.
     */
    private final Map<File, Volume> volumes               = new HashMap<File, Volume>();

    public VolumeWatcher() {
        this(DEFAULT_DELAY);
    }

    public VolumeWatcher(long delay) {
        super("VolumeWatcher");
        this.delay = delay;
    }

    /**
     * @see com.renrilin.utils.AWorker#start()
     */
    public synchronized void start() {
        super.start();
    }

    /**
     * @see com.renrilin.utils.AWorker#stop()
     */
    @Override
    public synchronized void stop() {
        super.stop();
    }

    /**
     * @see com.renrilin.utils.AWorker#wakeup()
     */
    @Override
    public void wakeup() {
        super.wakeup();
    }

    public final synchronized void addHandler(IVolumeHandler handler) {
        handlers.add(handler);
    }

    public final synchronized void removeHandler(IVolumeHandler handler) {
        handlers.remove(handler);
    }

    /**
     * Notification loops iterate over this copy, so a handler that adds or removes handlers while
     * being called does not disturb the loop.
     */
    private final synchronized List<IVolumeHandler> getHandlers() {
        return new ArrayList<IVolumeHandler>(handlers);
    }

    /**
     * Subclasses may override this to supply volumes from elsewhere; populateVolumes accepts a
     * null result and treats it as no volumes.
     */
    protected List<Volume> getVolumes() {
        return RootPaths.getRootFiles();
    }

    public Collection<Volume> getCachedVolumes() {
        return volumes.values();
    }

    /**
     * Clears first, so volumes no longer reported drop out of the cache and performCheck can see
     * them as removed.
     */
    private final void populateVolumes() {
        volumes.clear();
        List<Volume> toWatch = getVolumes();
        if (toWatch != null) {
            for (Volume volume : toWatch) {
                volumes.put(volume.getRootDir(), volume);
            }
        }
    }

    /**
     * Works by diffing snapshots. It copies the old map, rebuilds the cache, collects new roots as
     * added, and then prunes roots still present from the copy so only vanished ones remain.
     * Example: old roots {A, B} and new roots {B, C} give added [C] and removed {A}.
     */
    private final void performCheck() {
        Map<File, Volume> removed = new HashMap<File, Volume>(volumes);
        populateVolumes();
        List<Volume> added = new ArrayList<Volume>();
        for (Volume v : volumes.values()) {
            if (!removed.containsKey(v.getRootDir())) {
                added.add(v);
            }
        }
        for (Iterator<File> i = removed.keySet().iterator(); i.hasNext();) {
            File oldFile = i.next();
            if (volumes.containsKey(oldFile)) {
                i.remove();
            }
        }
        // Handlers are called only when something changed, so an unchanged poll notifies nobody.
        if (added.size() > 0 || removed.size() > 0) {
            // Notify handlers of the changes
            List<IVolumeHandler> copy = getHandlers();
            log.info("VM:: Changed - added: " + added + ", removed=" + removed);
            for (IVolumeHandler handler : copy) {
                handler.changedVolumes(added, removed.values());
            }
        }
    }

    public synchronized void log() {
        log.config("VolumeWatcher.volumes=" + volumes);
    }

    @Override
    protected void initialize() throws Exception {
        super.initialize();
        populateVolumes();
        // Because the cache is filled here, the first performCheck compares against this snapshot
        // and reports only later changes.
        List<Volume> copy = new ArrayList<Volume>(volumes.values());
        for (IVolumeHandler handler : getHandlers()) {
            handler.initialVolumes(copy);
        }
    }

    @Override
    protected void doWork() throws Throwable {
        performCheck();
        synchronized (this) {
            try {
                // The wait releases the lock, so synchronized methods such as addHandler can run
                // during the delay.
                this.wait(delay);

            } catch (InterruptedException e) {
                // An interrupt only cuts the wait short and is not passed on to the caller.
                Thread.interrupted();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.renrilin.utils.AWorker#handleException(java.lang.Throwable)
     */
    @Override
    protected boolean handleException(Throwable e) {
        DebugException d = new DebugException("Exception in NetworkInterfaceWatcher! " + e, e);
        log.log(Level.WARNING, d.getMessage(), d);
        return true;
    }

    public interface IVolumeHandler {

        public void initialVolumes(Collection<Volume> volumes);

        public void changedVolumes(Collection<Volume> added, Collection<Volume> removed);
    }

    /**
     * Manual demo that logs volume events, restarts the watcher after the first Enter key, and
     * stops it after the second.
     */
    public static void main(String[] args) {
        try {
            Format42.start(Level.FINE);

            VolumeWatcher watcher = new VolumeWatcher();
            IVolumeHandler handler = new IVolumeHandler() {

                public void initialVolumes(Collection<Volume> volumes) {
                    log.info("Initial volumes: " + volumes);
                }

                public void changedVolumes(Collection<Volume> added, Collection<Volume> removed) {
                    log.info("Changed: volumes added: " + added);
                    log.info("Changed: volumes removed: " + removed);
                }
            };
            watcher.addHandler(handler);
            watcher.start();
            waitForInput();
            log.info("Restarting watcher!");
            watcher.stop();
            watcher.start();
            waitForInput();
            log.info("Stopping watcher");
            watcher.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void waitForInput() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        in.readLine();
    }
}
