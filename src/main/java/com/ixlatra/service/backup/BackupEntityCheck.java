/*
 * Runs a periodic health check over the backup controller's targets and entities, closing target
 * sessions that look stuck and reconnecting idle peers that still have files to back up.
 * performCheck walks every target first and then calls each entity's own periodic check, catching
 * any Throwable so the pass never fails. After each pass it always records the time, and wasAsleep
 * compares against that time so that a long gap between passes skips the whole pass. Each forced
 * close logs a warning with a thread dump.
 */
package com.ixlatra.service.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageConnection;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.SystemProperties;
import com.renrilin.watcher.ISystemCheck;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupEntityCheck implements ISystemCheck {
    private static final Logger log = Logger.getLogger(BackupEntityCheck.class.getName());

    /**
     * In milliseconds: 15 minutes, used both as the check interval and as the longest time a
     * connected target may stay unauthorized.
     */
    private static final long DELAY = 900000L;
    /**
     * 2 hours in milliseconds, compared against the peer's last connecting duration before a
     * reconnect is attempted.
     */
    private static final long LAST_CONNECT_ATTEMPT_DELAY = 7200000L;

    private final BackupController backup;
    /**
     * Starts at construction time so the first pass is not taken for a wake from sleep;
     * performCheck resets it after every pass, even one that threw.
     */
    private long lastCheckTimestamp = System.currentTimeMillis();

    public BackupEntityCheck(BackupController backup) {
        this.backup = backup;
    }

    public long getDelay() {
        return DELAY;
    }

    /**
     * Always returns true. If checkTargets throws, checkEntities and the gc call are skipped for
     * this pass, but the timestamp is still updated.
     */
    public boolean performCheck() {
        try {
            checkTargets();
            checkEntities();
            SystemProperties.gc("BackupEntityCheck");
        } catch (Throwable e) {
            log.log(Level.WARNING, "Exception performing backup entity check! " + e, e);
        }
        // get ready for the next check.
        this.lastCheckTimestamp = System.currentTimeMillis();
        return true;
    }

    private void checkEntities() {
        Collection entities = backup.getBackupEntities();
        for (Iterator iter = entities.iterator(); iter.hasNext();) {
            BackupEntity entity = (BackupEntity) iter.next();
            // Checked per item, so after a gap longer than 30 minutes every entity is skipped
            // until the next pass resets the timestamp.
            if (wasAsleep()) {
                continue;
            }
            entity.performPeriodicCheck();
        }
    }

    /**
     * For each target, at most one state branch applies: unauthorized, then validating, then
     * backing up. A disconnected target is instead a candidate for reconnection.
     */
    private void checkTargets() {
        List targets = backup.getBackupTargets();
        for (Iterator iter = targets.iterator(); iter.hasNext();) {
            BackupTarget t = (BackupTarget) iter.next();
            if (wasAsleep()) {
                continue;
            }
            if (t.isConnected()) {
                if (!t.isAuthorized()) {
                    // handle connected but not authorized
                    long diff = (System.currentTimeMillis() - t.getConnectTime());
                    if (log.isLoggable(Level.FINER)) {
                        log.finer(t.getIdPair() + " connected and NOT authorized; diff=" + diff);
                    }
                    // Example: connected at 10:00 and still unauthorized at 10:15 gives diff =
                    // 900000, which is at least DELAY, so the session is closed.
                    if (diff >= DELAY) {
                        logWarningWithThreadDump("Closing " + t.getIdPair()
                            + " BackupTarget, connected but not authorized for more than 15 minutes.", t);
                        t.closeSession();
                    }
                } else if (t.isValidating()) {
                    // handle stuck validating
                    long diff = (System.currentTimeMillis() - t.getValidateTime());
                    if (log.isLoggable(Level.FINER)) {
                        log.finer(t.getIdPair() + " connected and validating; diff=" + diff);
                    }
                    if (diff >= 86400000L) {
                        logWarningWithThreadDump("Closing " + t.getIdPair() + " BackupTarget, connected and stuck validating for more than 1 day.",
                            t);
                        t.closeSession();
                    }
                } else if (t.isBackingUp()) {
                    // A stall counts only if some source bytes were completed this session and
                    // none have been for more than 90 minutes; a session that has sent nothing yet
                    // is never closed here.
                    BackupStats stats = t.getManifestMgr().initStats();
                    long diff = (System.currentTimeMillis() - stats.getSessionLastSourceBytesCompletedTimestamp());
                    if (log.isLoggable(Level.FINER)) {
                        log.finer(t.getIdPair() + " connected and backing up; diff=" + diff);
                    }
                    if (diff > 5400000L && stats.getSessionSourceBytesCompleted() > 0) {
                        // Waits 2.5 seconds and re-checks the connection, so a target that
                        // disconnected meanwhile is left alone.
                        delay(2500);
                        // double check that we are still connected before blowing it up
                        if (t.isConnected()) {
                            logWarningWithThreadDump("Closing " + t.getIdPair()
                                + " BackupTarget, connected and stuck backing up for more than 90 minutes.", t);
                            // The target is stopped with STALLED before its session is closed.
                            t.stop(BackupStopCode.STALLED);
                            t.closeSession();
                        }
                    }
                }
            } else {
                // not connected; periodically retry peers that still have pending work
                long remoteId = t.getRemoteId();
                RemotePeer remotePeer = backup.getApp().getPeer().getRemotePeer(remoteId);
                // Skips unknown peers, peers not marked disconnected, and peers whose last
                // connecting duration is 2 hours or less; for example, 7200001 ms passes this
                // test.
                if (remotePeer == null || !remotePeer.isDisconnected() || remotePeer.getLastConnectingDuration() <= LAST_CONNECT_ATTEMPT_DELAY) {
                    continue;
                }

                BackupStats stats = t.getManifestMgr().initStats();
                // Connects only when the scheduled next backup time is already past and files
                // remain to back up.
                if (stats.getNextBackupTimestamp() < System.currentTimeMillis() && stats.getNumRemainingFilesToBackup() > 0) {
                    log.info("Attempting to connect peer that has something todo. nextBackupTimestamp=" + new Date(stats.getNextBackupTimestamp())
                        + ", numRemainingFilesToBackup=" + stats.getNumRemainingFilesToBackup() + ", " + t);
                    backup.getApp().getPeer().connect(remoteId);
                }
            }
        }
    }

    /**
     * Whether more than 30 minutes have passed since the last check, e.g. because the machine was asleep.
     *
     * @return boolean
     */
    private boolean wasAsleep() {
        long now = System.currentTimeMillis();
        return now - this.lastCheckTimestamp > 1800000L;
    }

    /**
     * Finds the session's sender if it is a MessageConnection, logs the message with the entity,
     * the connection and a thread dump, then pauses one second.
     */
    private void logWarningWithThreadDump(String msg, BackupEntity entity) {
        MessageConnection mc = null;
        Session s = entity.getSession();
        if (s != null) {
            IMessageSender sender = s.getMessageSender();
            if (sender != null && sender instanceof MessageConnection) {
                mc = (MessageConnection) sender;
            }
        }
        String[] objects = new String[] {"" + entity, "MessageConnection=" + mc, ThreadUtils.dumpThreads(true).toString()};
        log.log(Level.WARNING, msg, new DebugException(msg, objects));
        log.warning("+++++ objects=" + Arrays.asList(objects));
        delay(1000);
    }

    /**
     * An interrupt ends the sleep early; its stack trace is printed and it is not rethrown.
     */
    private void delay(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
