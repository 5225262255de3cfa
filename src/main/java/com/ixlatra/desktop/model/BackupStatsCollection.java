/*
 * Tracks backup statistics per computer GUID: the GUIDs this machine is sending backup to, the
 * GUIDs it is receiving backup from, and a map from GUID to a pair of BackupStatsModel objects,
 * one for the target side and one for the source side. Incoming BackupStats go through
 * setBackupStats, which stores the snapshot in the matching model, creating the pair on first use,
 * and may drop the GUID from the sending or receiving list. cleanup later prunes GUIDs that the
 * computer list no longer knows. All three collections are synchronized wrappers, and iteration
 * over them is done while holding the wrapper's own lock.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.desktop.poller.ModelNotifyPoller;
import com.renrilin.backup.save.BackupStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class BackupStatsCollection {

    private static final Logger log = Logger.getLogger(BackupStatsCollection.class.getName());

    private final List<Long> sendingBackupTo = Collections.synchronizedList(new ArrayList<Long>());
    private final List<Long> receivingBackupFrom = Collections.synchronizedList(new ArrayList<Long>());
    private final Map<Long, ComputerBackupStats> computerBackupStats = Collections.synchronizedMap(new HashMap<Long, ComputerBackupStats>());

    private static BackupStatsCollection self;

    /**
     * Returns the most recently constructed instance; with assertions disabled it is null until
     * one exists.
     */
    public static BackupStatsCollection getInstance() {
        assert self != null : "Unable to get BackupStatsCollection, instance not created yet.";
        return self;
    }

    public BackupStatsCollection() {
        self = this;
    }

    /*
    * Sending to and receiving from
    */

    public void addTarget(long guid) {
        sendingBackupTo.add(guid);
    }

    public boolean removeTarget(long targetId) {
        // Duplicates can be added to either list; this removes only the first matching GUID and
        // returns false when none was listed.
        return sendingBackupTo.remove(Long.valueOf(targetId));
    }

    public List<Long> getSendingTargets() {
        synchronized (sendingBackupTo) {
            // A copy taken under the list's lock, so callers can iterate it while other threads
            // add or remove targets.
            return new ArrayList<Long>(sendingBackupTo);
        }
    }

    public void addSource(long guid) {
        receivingBackupFrom.add(guid);
    }

    public boolean removeSource(long sourceId) {
        return receivingBackupFrom.remove(Long.valueOf(sourceId));
    }

    public List<Long> getReceivingSources() {
        synchronized (receivingBackupFrom) {
            return new ArrayList<Long>(receivingBackupFrom);
        }
    }

    /**
     * Remove GUIDs no longer in the model.<br>
     * Also remove these GUIDs from the ModelNotifyPoller.
     * 
     * @param computers
     * @param modelNotifyPoller
     */
    public void cleanup(ComputerListModel computers, ModelNotifyPoller modelNotifyPoller) {
        // Iterating the synchronized map's key set needs the map's own lock, which also keeps the
        // get and iter.remove below consistent with other callers.
        synchronized (computerBackupStats) {
            // Check the ComputerBackupStats map
            Iterator<Long> iter = computerBackupStats.keySet().iterator();
            while (iter.hasNext()) {
                long guid = iter.next();
                if (computers.getComputer(guid) == null) {
                    ComputerBackupStats stats = computerBackupStats.get(guid);
                    // Both models of the pair are passed to modelNotifyPoller.remove before the
                    // entry leaves the map.
                    modelNotifyPoller.remove(stats.getSourceBackupStats());
                    modelNotifyPoller.remove(stats.getTargetBackupStats());
                    iter.remove();
                }
            }
        }
        // The three collections are locked one after another, never nested, so this method holds
        // at most one of these locks at a time.
        synchronized (sendingBackupTo) {
            // Check the sendingBackupTo list
            Iterator<Long> iter = sendingBackupTo.iterator();
            while (iter.hasNext()) {
                long guid = iter.next();
                if (computers.getComputer(guid) == null) {
                    iter.remove();
                }
            }
        }
        synchronized (receivingBackupFrom) {
            // Check the receivingBackupFrom list
            Iterator<Long> iter = receivingBackupFrom.iterator();
            while (iter.hasNext()) {
                long guid = iter.next();
                if (computers.getComputer(guid) == null) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * @return {@link BackupStatsModel} stats for sending to the target.
     */
    public BackupStatsModel getTargetBackupStats(long guid) {
        synchronized (computerBackupStats) {
            ComputerBackupStats bs = computerBackupStats.get(guid);
            // Lazily creates both models for a new GUID, so this never returns null and a mere
            // lookup adds a map entry.
            if (bs == null) {
                bs = new ComputerBackupStats(guid);
                computerBackupStats.put(guid, bs);
            }
            return bs.getTargetBackupStats();
        }
    }

    /**
     * @return the guid of the target we are selected for backup to
     */
    public long getSelectedForBackup() {
        synchronized (computerBackupStats) {
            // Returns the first GUID whose target stats report selectedForBackup; HashMap order is
            // unspecified, so with several selected targets the one returned can vary, and -1
            // means none.
            for (long guid : computerBackupStats.keySet()) {
                ComputerBackupStats bs = computerBackupStats.get(guid);
                if (bs.getTargetBackupStats().isSelectedForBackup()) {
                    return guid;
                }
            }
            return -1;
        }
    }

    public boolean isSelectedForBackup() {
        return getSelectedForBackup() > -1;
    }

    /**
     * @return {@link BackupStatsModel} stats for receiving from the source.
     */
    public BackupStatsModel getSourceBackupStats(long guid) {
        synchronized (computerBackupStats) {
            ComputerBackupStats bs = computerBackupStats.get(guid);
            if (bs == null) {
                bs = new ComputerBackupStats(guid);
                computerBackupStats.put(guid, bs);
            }
            return bs.getSourceBackupStats();
        }
    }

    public void setBackupStats(BackupStats backupStats, ComputerListModel computers) {
        // Target-side stats are keyed by getTargetId, source-side stats by getSourceId. For
        // example, a target snapshot for GUID 42 that is no longer selected for backup is stored
        // in 42's target model, and 42 is then removed from sendingBackupTo.
        if (backupStats.isBackupTarget()) {
            final ComputerModel cm = computers.getComputer(backupStats.getTargetId());
            final BackupStatsModel bs = getTargetBackupStats(backupStats.getTargetId());
            bs.setStats(backupStats);
            // Drop the target when it is disconnected or no longer selected for backup
            if (cm != null) {
                if (!cm.isConnected() || !backupStats.isSelectedForBackup()) {
                    removeTarget(backupStats.getTargetId());
                }
            }
        }
        else {
            final ComputerModel cm = computers.getComputer(backupStats.getSourceId());
            final BackupStatsModel bs = getSourceBackupStats(backupStats.getSourceId());
            bs.setStats(backupStats);
            // Drop the source when it is disconnected or no longer backing up
            if (cm != null) {
                if (!cm.isConnected() || !backupStats.isBackingUp()) {
                    removeSource(backupStats.getSourceId());
                }
            }
        }
    }

    /**
     * Combines a target stats and a source stats for the same GUID.
     */
    private static class ComputerBackupStats {

        private final BackupStatsModel targetBackupStats;
        private final BackupStatsModel sourceBackupStats;

        public ComputerBackupStats(long guid) {
            // The target model is built with source=false and the source model with source=true,
            // matching the id assertion in BackupStatsModel.setStats.
            targetBackupStats = new BackupStatsModel(guid, false);
            sourceBackupStats = new BackupStatsModel(guid, true);
        }

        public BackupStatsModel getTargetBackupStats() {
            return targetBackupStats;
        }

        public BackupStatsModel getSourceBackupStats() {
            return sourceBackupStats;
        }
    }

    public void log() {
        String cls = getClass().getSimpleName();
        // When both lists are empty this logs nothing.
        if (!sendingBackupTo.isEmpty()) {
            log.config(cls + ".sendingBackupTo=" + sendingBackupTo);
        }
        if (!receivingBackupFrom.isEmpty()) {
            log.config(cls + ".receivingBackupFrom=" + receivingBackupFrom);
        }
    }
}
