/*
 * Keeps the stored backup status and the UI alerts in line with the status the backup controller
 * computes now. Each run compares the two; only when they differ does it clear both backup alerts,
 * store the new status, add a warning or severe alert carrying the last backup timestamp, save
 * config and model, notify alert observers and push fresh backup stats to the UI. A non-blocking
 * lock keeps runs from overlapping, and getDelay asks for a run every six hours.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.alert.BackupSevereAlert;
import com.ixlatra.common.alert.BackupWarningAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.CPService;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.watcher.ISystemCheck;

import java.text.MessageFormat;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupStatusCheck implements ISystemCheck {
    private static final Logger log = Logger.getLogger(BackupStatusCheck.class.getName());

    private final BackupController backup;
    private final CPService app;
    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms, returned unchanged by getDelay.
     */
    private final long delay = 6 * 60 * 60 * 1000; // Backup status check every 6 hours
    private final transient ReentrantLock lock = new ReentrantLock();

    public BackupStatusCheck(BackupController backupController, CPService app) {
        this.backup = backupController;
        this.app = app;
    }

    @Override
    public synchronized long getDelay() {
        return delay;
    }

    @Override
    public boolean performCheck() {
        // tryLock does not wait: if another thread is inside performCheck, this call skips the
        // check and still returns true.
        boolean locked = lock.tryLock();
        if (!locked) {
            if (log.isLoggable(Level.FINER)) {
                log.finer("BackupStatusCheck, SKIP - already locked");
            }
            return true;
        }
        try {
            final ServiceModel sm = app.getModel();
            final ServiceBackupConfig config = app.getConfig().serviceBackup;

            final CPRule.BackupStatus configStatus = config.backupStatus.get();
            final CPRule.BackupStatus currentStatus = backup.determineCurrentBackupStatus();

            if (log.isLoggable(Level.FINER)) {
                log.finer(MessageFormat.format("{0} (current={1}, config={2})", getClass().getSimpleName(), currentStatus, configStatus));
            }

            long lastBackupTime = backup.getLastBackupTimestamp();

            // Equal statuses do nothing, so alerts are not re-added or saved on every run.
            if (currentStatus != configStatus) {
                AlertModel alerts = sm.getAlerts();
                // Both alert GUIDs are removed first, so a status that changes to anything else
                // leaves no stale alert behind.
                alerts.remove(BackupWarningAlert.GUID);
                alerts.remove(BackupSevereAlert.GUID);

                // BACKUP STATUS: update config
                config.backupStatus.set(currentStatus);

                // UI: add/update remove the warning in the GUI
                IAlert alert = null;
                // Any status other than WARNING or SEVERE leaves alert null, so the step only
                // removes alerts.
                if (currentStatus.equals(CPRule.BackupStatus.WARNING)) {
                    alert = new BackupWarningAlert(lastBackupTime);
                } else if (currentStatus.equals(CPRule.BackupStatus.SEVERE)) {
                    alert = new BackupSevereAlert(lastBackupTime);
                }

                if (alert != null) {
                    alerts.addReplace(alert);
                }
                // The config is saved after backupStatus is set, so the next run compares against
                // the new status.
                app.saveConfig();

                sm.save();
                alerts.notifyObservers();

                backup.getApp().getUI().sendBackupStatsSummary();
                app.getUI().sendAllBackupStats(); // make sure screen updates
                log.info("BackupStatusCheck changed to " + currentStatus);
            }
        } finally {
            // This is reached only after the lock was taken, because the failed tryLock path
            // returned earlier.
            lock.unlock();
        }

        return true;
    }
}
