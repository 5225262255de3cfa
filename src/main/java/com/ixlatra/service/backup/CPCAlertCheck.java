/*
 * Forwards queued alerts to the CPC every ten minutes. On each run, if the peer reports a CPC
 * login, it takes and clears the model's pending CPC alerts, saves the model and sends each alert
 * through the peer. With no login, the alerts stay queued for a later run.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.alert.IAlert;
import com.ixlatra.service.CPService;
import com.renrilin.watcher.ISystemCheck;

import java.util.Collection;
import java.util.logging.Logger;

/**
 * This check runs periodically and sends any alerts back to the CPC.
 */
public class CPCAlertCheck implements ISystemCheck {
    private static final Logger log = Logger.getLogger(CPCAlertCheck.class.getName());

    public CPCAlertCheck(CPService app) {
        this.app = app;
    }

    private final CPService app;

    /**
     * Check every 10 minutes
     */
    @Override
    public synchronized long getDelay() {
        // 1000 * 60 * 10 = 600,000 ms.
        final long delay = 1000 * 60 * 10; // 10 minutes
        return delay;
    }

    @Override
    public boolean performCheck() {
        if (app.getPeer().isCPCLoggedIn()) {
            Collection<IAlert> cpcAlerts = app.getModel().getAndClearCPCAlerts();
            if (cpcAlerts.size()>0) {
                // The model is saved before sending, so the cleared queue is what gets stored.
                app.getModel().save();
                for ( IAlert alert: cpcAlerts ) {
                    log.info("CPCAlertCheck SENDING alert to CPC - " + alert);
                    app.getPeer().sendCPCAlert(alert);
                }
            }
        }
        return true;
    }
}
