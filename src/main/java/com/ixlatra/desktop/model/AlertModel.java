/*
 * Wraps one IAlert so it can be ranked as a sortable element: getPriority maps the alert to an
 * ordinal of BackupPanel.MessagePriority, and toString defers to the alert.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.desktop.interfaces.ISortableElement;
import com.ixlatra.desktop.task.backup.BackupPanel;

public class AlertModel implements ISortableElement {

    private final IAlert alert;

    public AlertModel(IAlert alert) {
        this.alert = alert;
    }

    public IAlert getAlert() {
        return alert;
    }

    @Override
    public int getPriority() {
        // The welcome help alert is tested first, so it gets the WELCOME ordinal even when
        // isFlags(2) would also hold.
        if (alert instanceof HelpWelcomeAlert) {
            return BackupPanel.MessagePriority.WELCOME.ordinal();
        }
        else if (alert.isFlags(2)) {
            return BackupPanel.MessagePriority.ALERT_WARNINGS.ordinal();
        }
        return BackupPanel.MessagePriority.ALERT_GENERAL.ordinal();
    }

    @Override
    public String toString() {
        return alert.toString();
    }

}
