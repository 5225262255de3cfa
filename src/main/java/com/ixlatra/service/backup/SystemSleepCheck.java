package com.ixlatra.service.backup;

import com.ixlatra.service.CPService;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Detects when the system has been sleeping and keeps track of the minutes slept.
 */
public class SystemSleepCheck implements ISystemCheck {
    private static final Logger log = Logger.getLogger(SystemSleepCheck.class.getName());
    private static final long DELAY = 60000L; // Check every minute
    /**
     * In ms, compared with diff minus DELAY, so a gap longer than 60,600 ms counts as sleep.
     */
    private static final double ACCEPTABLE_DELTA = 600.0; // grace allowed when detecting sleep
    private static final long SAVE_DELAY = 8 * 60 * 60 * 1000; // Save every 8 hours

    private final CPService app;
    private int sleepMinutes = 0; // minutes the system has slept
    private long activeTime = 0;
    private long lastSaved;

    public SystemSleepCheck(CPService app) {
        this.app = app;
    }

    /**
     * Leaves activeTime alone, so the next interval is still measured from the last run.
     */
    public void reset() {
        this.sleepMinutes = 0;
    }

    public int getSleepMinutes() {
        return sleepMinutes;
    }

    public void setSleepMinutes(int minutes) {
        this.sleepMinutes = minutes;
    }

    @Override
    public long getDelay() {
        return DELAY; // already in millis
    }

    @Override
    public boolean performCheck() {
        // read the default values from app.model.appState once
        if (activeTime < 1) {
            // Loaded only on the first run, because activeTime is set to now below.
            this.sleepMinutes = this.app.getModel().getAppState().getSleepMinutes();
            this.activeTime = app.getModel().getAppState().getAwakeTime();
        }

        final long now = Time.getNowInMillis();
        if (activeTime > 0) {
            // Example: a gap of 300,000 ms exceeds 60,600 and adds 300,000 / 60,000 = 5 minutes,
            // including the normal minute; integer division drops any remainder.
            long diff = (now - activeTime);

            // Add the amount of time sleeping.
            if ((diff - DELAY) > ACCEPTABLE_DELTA) {
                // the amount of time we slept
                this.sleepMinutes += diff / DELAY;
            }
            if (log.isLoggable(Level.FINER)) {
                log.log(Level.FINER, "MinutesSleeping={0}, Diff={1}, Delta={2}, Delay={3}", new Object[] { sleepMinutes, diff, ACCEPTABLE_DELTA, DELAY });
            }
        }
        // Updated on every run so that the next diff spans only one interval.
        activeTime = now;

        // record the awake time and the minutes slept
        app.getModel().getAppState().markAwakeTime(activeTime, this.sleepMinutes);

        // lastSaved starts at 0, so the first run always saves.
        if ((now - lastSaved) > SAVE_DELAY) {
            app.getModel().save();
            lastSaved = now;
        }
        return true;
    }
}
