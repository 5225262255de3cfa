/*
 * Reports when the user last gave input on a Mac. It asks a native idletime library how many
 * milliseconds have passed since then and subtracts that from the current clock. The result is
 * kept stable across calls through one stored timestamp, so small timing drift does not look like
 * new activity. As the test main shows, a UserActivityWatcher polls the driver.
 */
package com.renrilin.os.mac.activity;

import com.renrilin.activity.IUserActivityDriver;
import com.renrilin.activity.IUserActivityListener;
import com.renrilin.activity.UserActivityWatcher;
import com.renrilin.logging.Format42;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.Function;
import com.jniwrapper.Library;
import com.jniwrapper.UInt64;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserActivityDriver implements IUserActivityDriver {

    private static final Logger log = Logger.getLogger(UserActivityDriver.class.getName());

    private final Library lib;

    /**
     * Last reported activity time in epoch milliseconds. It starts at 0, so the first call
     * replaces it unless the computed time is within one second of the epoch.
     */
    private long lastActivityTimeInMs;

    public UserActivityDriver() {
        // Chooses the 64-bit or 32-bit build of the native library to match the running JVM's
        // architecture.
        String name = SystemProperties.isArch64bit() ? "idletime64" : "idletime";
        lib = new Library(name);
        System.out.println(name + " loaded");
        log.info("Mac UserActivityDriver constructed.");
    }

    @Override
    public long getLastActivityTimeInMs() {
        UInt64 idleTime = new UInt64();

        Function f = lib.getFunction("idletime");
        f.invoke(idleTime);
        long msSince = idleTime.getValue();

        // Example: a clock of 100000 with 4000 ms idle gives 96000.
        long tmpLastActivityTimeInMs = System.currentTimeMillis() - msSince;

        boolean reuse;
        // A fresh estimate within 1000 ms either side of the stored time keeps the stored value.
        // With 96000 stored, an estimate of 96700 returns 96000, while 97500 replaces it. Without
        // this, slight drift between the two clock reads would report a new activity time on every
        // poll.
        if (lastActivityTimeInMs >= tmpLastActivityTimeInMs - 1000
            && lastActivityTimeInMs <= tmpLastActivityTimeInMs + 1000) {
            // allow 1 second in either direction of error
            reuse = true;
        } else {
            lastActivityTimeInMs = tmpLastActivityTimeInMs;
            reuse = false;
        }
        if (log.isLoggable(Level.FINEST)) {
            log.finest((reuse ? "Reusing same last active time." : "New last active time.") + " lastActivityTimeInMs="
                + tod(lastActivityTimeInMs) + ", msSince=" + msSince + ", tmpLastActivityTimeInMs="
                + tod(tmpLastActivityTimeInMs));
        }
        return lastActivityTimeInMs;
    }

    private static final String tod(long ts) {
        return ts + " (" + new Date(ts) + ")";
    }

    // ==============================================================
    // Testing
    // ==============================================================

    public static void main(String[] args) {
        TestLibPath.addTestDir();
        Format42.start(Level.FINEST);

        final Logger log = Logger.getLogger(UserActivityDriver.class.getName());

        System.setProperty("c42.system.build.env", "dev");

        UserActivityWatcher test = new UserActivityWatcher(new UserActivityDriver());

        test.addListener(new IUserActivityListener() {

            @Override
            public void active() {
                log.info("++++++++++ User is ACTIVE ++++++++++ ");
            }

            @Override
            public void idle() {
                log.info("++++++++++ User is IDLE ++++++++++ ");
            }
        });

        long idleDelay = 5 * 1000;
        long idleSampleRate = 1 * 1000;
        long activeSampleRate = 1 * 1000;

        test.start(idleDelay, idleSampleRate, activeSampleRate);

        // block until killed with Control-C
        Object[] monitor = new Object[0];
        // Waiting on a private monitor that nothing notifies keeps main alive, so the watcher
        // keeps logging until the process is killed.
        synchronized (monitor) {
            try {
                monitor.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

}
