/*
 * Holds the user's alerts in a list guarded by the object's monitor: every public method is
 * synchronized, and the private indexOf, a linear search by guid, is only called from them. add
 * keeps the first alert of a guid, addReplace swaps in the new alert at the old one's position so
 * the order is kept, and cleanup prunes nulls, expired alerts and repeated guids.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.alert.IAlert;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * The alerts shown to the user, at most one per alert guid, in the order they were added.
 */
public class AlertModel extends Model implements Serializable {
    private static final long serialVersionUID = 3346409245730734575L;
    private static final Logger log = Logger.getLogger(AlertModel.class.getName());

    private final List<IAlert> alerts = new ArrayList<IAlert>();

    /**
     * Adds the alert unless one with the same guid is already there.
     *
     * @return true if it was added
     */
    public synchronized boolean add(IAlert alert) {
        // Returns false for null as well as for a duplicate guid; an existing alert is left
        // untouched.
        if (alert == null || indexOf(alert.getGuid()) >= 0) {
            return false;
        }
        alerts.add(alert);
        return true;
    }

    /**
     * Adds the alert, replacing any alert with the same guid in its place.
     */
    public synchronized void addReplace(IAlert alert) {
        if (alert == null) {
            return;
        }
        final int i = indexOf(alert.getGuid());
        if (i >= 0) {
            alerts.set(i, alert);
        } else {
            alerts.add(alert);
        }
    }

    public synchronized IAlert get(String guid) {
        final int i = indexOf(guid);
        return i >= 0 ? alerts.get(i) : null;
    }

    /**
     * @return true if an alert with that guid was removed
     */
    public synchronized boolean remove(String guid) {
        final int i = indexOf(guid);
        if (i >= 0) {
            alerts.remove(i);
            return true;
        }
        return false;
    }

    /**
     * Removes every alert of the given class or a subclass.
     *
     * @return true if any was removed
     */
    public synchronized boolean removeType(Class<? extends IAlert> type) {
        boolean removed = false;
        for (Iterator<IAlert> iter = alerts.iterator(); iter.hasNext();) {
            if (type.isInstance(iter.next())) {
                iter.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * @return a copy of the alerts
     */
    public synchronized List<IAlert> getAlerts() {
        // The list is copied but the alert objects are shared, so callers can iterate without
        // holding the lock.
        return new ArrayList<IAlert>(alerts);
    }

    public synchronized void clear() {
        alerts.clear();
    }

    /**
     * Drops entries that can no longer be shown: expired alerts, null entries and later duplicates of a guid.
     */
    public synchronized void cleanup() {
        final List<String> seen = new ArrayList<String>();
        for (Iterator<IAlert> iter = alerts.iterator(); iter.hasNext();) {
            final IAlert a = iter.next();
            // Keeps the first alert of each guid; alerts A1, B, A2 with A1 not expired leave A1,
            // B. An expired alert is removed before its guid is recorded, so a later alert with
            // that guid stays.
            if (a == null || a.isExpired() || seen.contains(a.getGuid())) {
                iter.remove();
            } else {
                seen.add(a.getGuid());
            }
        }
    }

    public synchronized void log() {
        log.config("AlertModel.size=" + alerts.size());
        for (IAlert a : alerts) {
            log.config("AlertModel.alert=" + a);
        }
    }

    private int indexOf(String guid) {
        for (int i = 0; i < alerts.size(); i++) {
            final IAlert a = alerts.get(i);
            // Null entries are skipped so they never match a guid.
            if (a != null && LangUtils.equals(a.getGuid(), guid)) {
                return i;
            }
        }
        return -1;
    }
}
