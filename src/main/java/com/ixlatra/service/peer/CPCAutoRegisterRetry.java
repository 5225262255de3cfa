/*
 * A periodic system check that retries auto-registration once a minute while Authorizer still
 * reports it pending, and registers only when a CPC connection is obtained first.
 */
package com.ixlatra.service.peer;

import com.ixlatra.service.CPService;
import com.renrilin.peer.RemotePeer;
import com.renrilin.watcher.ISystemCheck;

import java.util.logging.Logger;

public class CPCAutoRegisterRetry implements ISystemCheck {
    private final static Logger log = Logger.getLogger(CPCAutoRegisterRetry.class.getName());

    private final CPService app;

    public CPCAutoRegisterRetry(CPService app) {
        this.app = app;
        log.info("Create AutoRegister retry system check...");
    }

    public long getDelay() {
        return 60 * 1000;
    }

    /**
     * Synchronized so two runs on this instance never overlap; returns false only once
     * auto-register is off, the case its log line calls removal, and true after both a
     * registration and a failed connect.
     */
    public synchronized boolean performCheck() {
        boolean autoRegister = Authorizer.isAutoRegister();
        if (!autoRegister) {
            log.info("Remove AutoRegister retry system check, no longer needed.");
            return false;
        }

        // A null result means no CPC connection was made, so the attempt waits for the next run.
        RemotePeer cpc = app.getPeer().connectCPC(true, 2000);
        if (cpc != null) {
            log.info("AutoRegister retry...");
            Authorizer.autoRegister();
        } else {
            log.info("  AutoRegister FAILED, cpc not connected. Retry again in a minute.");
        }

        return true;
    }
}
