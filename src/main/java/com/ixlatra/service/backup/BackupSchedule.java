package com.ixlatra.service.backup;

import com.ixlatra.common.util.DailyEvent;
import com.ixlatra.service.CPText;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.IBackupManager;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;

import java.text.ParseException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Encapsulates control of backup scheduling.
 * Allows the backup service to be paused or stopped for the entire system.
 * Allows backup scheduling to be configured.
 *
 * "started" means that the service has been started.
 * "paused" means that the service has been put on hold temporarily - it will be restarted.
 * A "paused" system can be resumed with a user event or the timer triggers the
 * automatic resume.
 * "backup paused" means that backup is paused for some period of time - backup must be running.
 * After the scheduled time (or timer) the backup will be resumed.
 * "backup now" is like a resume except that it has no effect after the next backup starts.
 *
 * Notes on a pure schedule (not "always run" or "backup now" for a while)
 * "backup not running" means outside the daily event (inside the daily event = running)
 * "backup running" means within the daily event
 */
public class BackupSchedule implements ISystemCheck {
    /**
     * Prefix for history keys, e.g. NAME + "system.pause" gives "BackupSchedule.system.pause".
     */
    private static final Logger log = Logger.getLogger(BackupSchedule.class.getName());
    private static final String NAME = BackupSchedule.class.getSimpleName() + ".";

    /**
     * How long the UI uses to pause the backup.  (4 hours)
     */
    public static final long PAUSE_BACKUP_DURATION = 4 * 60 * 60 * 1000;

    private boolean started = false;
    /**
     * The time that PAUSED is scheduled to be resumed.
     * If this is zero then system is NOT paused.
     */
    private long resumeSystemTime = 0;
    /**
     * The time that BACKUP is scheduled to be resumed.
     * If this is zero then backup is NOT paused.
     */
    private long resumeBackupTime = 0;

    /**
     * run now - once
     */
    private boolean backupNow = false;

    /**
     * Stays false until setScheduleAlways or setSchedule is called, and isBackupEnabled is false
     * until then.
     */
    private boolean scheduled = false;
    /**
     * Starts true, so isScheduleAlways holds before any schedule is set.
     */
    private boolean always = true;
    private DailyEvent dailyEvent = null;

    /**
     * Amount of time til the next check is needed.
     */
    private long delay = Long.MAX_VALUE;

    /**
     * When null, performCheck leaves out all backup manager calls but still recomputes the delay.
     */
    private final IBackupManager backup; // can be null
    /**
     * Remembered so that enableBackup reports the code of the most recent disable.
     */
    private BackupNotReadyCode lastDisabledCode;
    private boolean systemBusy;

    public BackupSchedule(IBackupManager backup) {
        this.backup = backup;
    }

    /**
     * Gives 0 once the resume time has passed, even though the field still holds the old value.
     */
    public synchronized long getResumeSystemTime() {
        return isSystemPaused() ? resumeSystemTime : 0;
    }

    /**
     * Is the system in the paused state?
     */
    public synchronized boolean isSystemPaused() {
        // A zero or past resume time means not paused, so no timer is needed to clear the field.
        Date now = Time.getNow();
        return resumeSystemTime > now.getTime();
    }

    /**
     * Is the backup in the paused state?
     */
    public synchronized boolean isBackupPaused() {
        Date now = Time.getNow();
        return resumeBackupTime > now.getTime();
    }

    public synchronized void start() {
        start(true);
    }

    /**
     * Repeated calls do nothing; with immediately false the backup manager is not touched until
     * the next performCheck.
     */
    public synchronized void start(boolean immediately) {
        if (started) {
            return;
        }
        started = true;

        if (immediately) {
            performCheck();
        }
    }

    public synchronized void stop() {
        stop(true);
    }

    /**
     * Repeated calls do nothing; with immediately false the backup manager keeps running until the
     * next performCheck.
     */
    public synchronized void stop(boolean immediately) {
        if (!started) {
            return;
        }
        started = false;

        if (immediately) {
            performCheck();
        }
    }

    public synchronized void pauseSystem(long duration, boolean immediately) {
        // Replaces any earlier pause; a duration of zero or less leaves the system not paused,
        // because the resume time is not in the future.
        resumeSystemTime = Time.getNowInMillis() + duration;
        HistoryLogger.info(NAME + "system.pause", CPText.getElapsedTimeString(duration));

        if (immediately) {
            performCheck();
        }
    }

    public synchronized void resumeSystem(boolean immediately) {
        resumeSystemTime = 0;
        HistoryLogger.info(NAME + "system.resume");

        if (immediately) {
            performCheck();
        }
    }

    /**
     * Under a daily schedule the given duration is ignored and the daily event's duration is used.
     */
    public synchronized void pauseBackup(long duration, boolean immediately) {
        // pausing a non-existant backup doesn't make sense
        if (!isBackupEnabled()) {
            return;
        }

        // if backup is paused (ie: backup now), cancel it
        backupNow = false;

        // Checked again because clearing backupNow can disable a scheduled backup outside its
        // window; then no pause time is set.
        if (isBackupEnabled()) {
            // always, pause it for the entire amount
            if (!isScheduleAlways()) {
                // scheduled - using the daily event's duration
                duration = dailyEvent.getDuration();
            }
            resumeBackupTime = Time.getNow().getTime() + duration;
        }

        HistoryLogger.info(NAME + "backup.pause", CPText.getElapsedTimeString(duration));

        if (immediately) {
            performCheck();
        }
    }

    public synchronized void resumeBackup(boolean immediately) {
        // resuming an already running backup doesn't make sense
        if (isBackupEnabled()) {
            return;
        }

        // if the backup is off only because of the schedule, backup now
        if (!isBackupPaused() && !isScheduleAlways()) {
            backupNow = true;
        }
        resumeBackupTime = 0;

        if (immediately) {
            performCheck();
        }

        // No entry is written when the backup is still off, e.g. while the system itself is paused
        // or stopped.
        if (isBackupEnabled()) {
            HistoryLogger.info(NAME + "backup.resume");
        }
    }

    /**
     * @return true if always scheduled or no daily event is set.
     */
    public boolean isScheduleAlways() {
        return always || dailyEvent == null;
    }

    public synchronized void setScheduleAlways() {
        setScheduleAlways(true);
    }

    public synchronized void setScheduleAlways(boolean immediately) {
        // This also turns the schedule on for isBackupEnabled; always mode drops any daily event.
        scheduled = true;
        always = true;
        dailyEvent = null;

        HistoryLogger.info(NAME + "always");

        if (immediately) {
            performCheck();
        }
    }

    public synchronized void setSchedule(String beginTime, String endTime) throws ParseException {
        setSchedule(beginTime, endTime, true);
    }

    public synchronized void setSchedule(String beginTime, String endTime, boolean immediately) throws ParseException {
        scheduled = true;
        always = false;
        dailyEvent = new DailyEvent(beginTime, endTime);

        HistoryLogger.info(NAME + "between", beginTime, endTime);

        if (immediately) {
            performCheck();
        }
    }

    /**
     * Milliseconds until the next check, recomputed only by performCheck; Long.MAX_VALUE means no
     * timed check is needed.
     */
    public synchronized long getDelay() {
        return delay;
    }

    /**
     * Check to see if backup is enabled.
     * If it is paused, not enabled.
     * If backup is now, then enabled (until end of backup).
     * If always and not paused, then enabled.
     * If not always (has schedule), then is it within the time frame?
     */
    public synchronized boolean isBackupEnabled() {
        boolean enabled = false;

        // Both system and backup have to be running
        if (isRunning() && scheduled) {
            // && binds tighter than ||, so backupNow overrides both a backup pause and being
            // outside the window.
            if (always || dailyEvent == null) {
                // ALWAYS (no schedule)
                enabled = !isBackupPaused();
            } else {
                // BACKUP NOW or SCHEDULED
                enabled = backupNow || !isBackupPaused() && dailyEvent.within();
            }
        }
        return enabled;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * Is the service running (not shutdown or paused)?
     */
    public synchronized boolean isRunning() {
        boolean start = started;
        if (start && isSystemPaused()) {
            start = false;
        }
        return start;
    }

    public synchronized boolean isSystemBusy() {
        return systemBusy;
    }

    /**
     * Tell the BackupSchedule when the system is busy.
     * While it is "busy", backup is disabled.
     *
     * @param busy
     */
    public synchronized void setSystemBusy(boolean busy) {
        // Only a real change triggers a check; repeated calls with the same value are logged at
        // FINER.
        if (systemBusy != busy) {
            systemBusy = busy;
            log.fine("BackupSchedule system busy state changed to " + systemBusy);
            performCheck();
        } else {
            if (log.isLoggable(Level.FINER)) {
                log.finer("BackupSchedule system busy state already set as " + systemBusy);
            }
        }
    }

    /**
     * Perform a check - starts/stops and enables/disables the backup, then computes the delay until the next check.
     */
    public synchronized boolean performCheck() {
        // Taken once so that every delay below is measured from the same instant.
        final long NOW = Time.getNow().getTime();
        final long BEGIN;
        final long END;
        final long NEXT;
        // Both states are computed before the backup manager is called, and the log line reports
        // them.
        final boolean STARTED = isRunning();
        final boolean BACKUP_ENABLED = isBackupEnabled();

        if (backup != null) {
            if (STARTED) {
                backup.start();
                if (BACKUP_ENABLED) {
                    // Busy does not change isBackupEnabled; it only makes the manager disable with
                    // the BUSY code.
                    if (systemBusy) {
                        disableBackup(BackupNotReadyCode.BUSY);
                    } else {
                        enableBackup();
                    }
                } else {
                    disableBackup(BackupNotReadyCode.DISABLED);
                    // Clears a backup-now that could not take effect, e.g. while no schedule has
                    // been set.
                    backupNow = false;
                }
            } else {
                backup.stop();
                // A stop records DISABLED, so a later enableBackup passes DISABLED.
                disableBackup(BackupNotReadyCode.DISABLED);
            }
        }

        if (!STARTED) {
            // STOPPED/PAUSED anything that is scheduled can happen after the resume time
            if (isSystemPaused()) {
                // Example: paused for 1 hour gives a delay of 3,600,000 ms.
                delay = getResumeSystemTime() - NOW;
            } else {
                delay = Long.MAX_VALUE;
            }
        } else if (always) {
            // ALWAYS run - after waking up
            delay = isBackupPaused() ? getResumeBackupTime() - NOW : Long.MAX_VALUE;
        } else {
            // PAUSED begin is after the resume schedule time
            BEGIN = getResumeBackupTime();
            if (isBackupPaused()) {
                delay = BEGIN - NOW;
            } else {
                // SCHEDULED includes waking up and the scheduled interval
                END = getNextTime(dailyEvent.getEndTime());
                // Wakes at the earlier of the next window start and end. Example without
                // backupNow: at 21:00 with a window of 22:00 to 06:00, BEGIN is today 22:00, END
                // is tomorrow 06:00, and the delay is 3,600,000.
                NEXT = BEGIN == 0 ? END : Math.min(BEGIN, END);
                delay = NEXT - NOW;
            }
        }

        if (log.isLoggable(Level.FINE)) {
            log.fine("isStarted=" + STARTED + ", isBackupEnabled=" + BACKUP_ENABLED + ", delay=" + delay);
        }
        return true;
    }

    private void enableBackup() {
        final BackupNotReadyCode code;
        // Falls back to DISABLED when nothing has been disabled yet.
        code = lastDisabledCode != null ? lastDisabledCode : BackupNotReadyCode.DISABLED;
        backup.enableBackup(true, code);
    }

    private void disableBackup(BackupNotReadyCode code) {
        this.lastDisabledCode = code;
        backup.enableBackup(false, code);
    }

    /**
     * NOW, after sleeping, or during a paused schedule - backup can start then
     */
    public synchronized long getResumeBackupTime() {
        // 0 means there is no resume time.
        long time = 0;

        // These are mutually exclusive
        if (always) {
            if (isBackupPaused()) {
                time = resumeBackupTime;
            }
        } else {
            if (!backupNow) {
                time = getNextTime(dailyEvent.getStartTime());
            }
        }

        return time;
    }

    /**
     * time is an offset in ms from the start of today. Example: 28,800,000 (08:00) asked at 10:00
     * is already past, so tomorrow 08:00 is returned; an offset equal to now keeps today.
     */
    private static long getNextTime(int time) {
        final Date NOW = Time.getNow();
        final Date TODAY = Time.getDatePart(NOW);
        long nextTime = TODAY.getTime() + time;
        if (nextTime < NOW.getTime()) {
            nextTime += 86400000L; // one day
        }

        return nextTime;
    }

    public synchronized void log() {
        log.config("BackupSchedule.started=" + started);
        log.config("BackupSchedule.resumeSystemTime=" + resumeSystemTime);
        log.config("BackupSchedule.resumeBackupTime=" + resumeBackupTime);
        log.config("BackupSchedule.scheduled=" + scheduled);
        log.config("BackupSchedule.always=" + always);
        log.config("BackupSchedule.dailyEvent=" + dailyEvent);
        log.config("BackupSchedule.delay=" + delay);
        log.config("BackupSchedule.systemBusy=" + systemBusy);
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("started=").append(started);
        buffer.append(", resumeSystemTime=").append(resumeSystemTime);
        buffer.append(", resumeBackupTime=").append(resumeBackupTime);
        buffer.append(", scheduled=").append(scheduled);
        buffer.append(", always=").append(always);
        buffer.append(", dailyEvent=").append(dailyEvent);
        buffer.append(", delay=").append(delay);
        buffer.append(", systemBusy=").append(systemBusy);
        buffer.append(" ]");
        return buffer.toString();
    }
}
