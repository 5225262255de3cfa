/*
 * Holds the current alerts as AlertModel wrappers in one list, and every method locks that list
 * while it reads or changes it. updateMessages replaces the whole contents, removeMessage drops
 * one entry by position, and isAlert, getAlert and getMessagesClone read it; each change is
 * followed by log(). The last-constructed instance is kept in a static field for getInstance.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.alert.IAlert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class AlertsListModel extends Model {

    private static final Logger log = Logger.getLogger(AlertsListModel.class.getName());

    private final ArrayList<AlertModel> alerts = new ArrayList<AlertModel>();

    private static AlertsListModel self;

    public AlertsListModel() {
        super();
        self = this;
    }

    public static AlertsListModel getInstance() {
        // With assertions disabled this returns null until an instance has been constructed.
        assert self != null : "Unable to get AlertsListModel, instance not created yet.";
        return self;
    }

    public void updateMessages(Collection alertList) {
        synchronized (alerts) {
            // The list is cleared before copying, so it then mirrors alertList alone; null entries
            // are skipped, and an element that is not an IAlert throws ClassCastException.
            alerts.clear();
            Iterator iter = alertList.iterator();
            while (iter.hasNext()) {
                IAlert alert = (IAlert) iter.next();
                if (alert != null) {
                    alerts.add(new AlertModel(alert));
                }
            }
        }
        // Called after the lock is released; log() takes the lock again on its own.
        log();
    }

    public boolean isAlert(String guid) {
        synchronized (alerts) {
            AlertModel am;
            for (Iterator<AlertModel> iterator = alerts.iterator(); iterator.hasNext();) {
                am = iterator.next();
                if (am.getAlert() != null) {
                    // A null guid never matches, since equals(null) is false for any non-null
                    // GUID.
                    if (am.getAlert().getGuid().equals(guid)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public void removeMessage(int messageIndex) {
        synchronized (alerts) {
            // Removes by position, so messageIndex must be within 0 to size-1 or
            // IndexOutOfBoundsException is thrown.
            alerts.remove(messageIndex);
        }
        log();
    }

    public List getMessagesClone() {
        synchronized (alerts) {
            // Shallow copy: callers can iterate or change the returned list without the lock, but
            // the AlertModel objects inside are shared.
            return (ArrayList<AlertModel>) alerts.clone();
        }
    }

    public AlertModel getAlert(String guid) {
        synchronized (alerts) {
            for (Iterator<AlertModel> iterator = alerts.iterator(); iterator.hasNext();) {
                AlertModel am = iterator.next();
                if (am.getAlert() != null) {
                    if (am.getAlert().getGuid().equals(guid)) {
                        return am;
                    }
                }
            }
            return null;
        }
    }

    public void log() {
        String cls = getClass().getSimpleName();
        synchronized (alerts) {
            log.config(cls + ".alerts=" + alerts.size());
            for (AlertModel a : alerts) {
                log.config("  " + a);
            }
        }
    }
}
