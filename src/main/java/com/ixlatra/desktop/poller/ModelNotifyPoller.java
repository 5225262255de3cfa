/*
 * Notifies a set of pending models once per one-second check: performCheck copies and clears the
 * set under its lock, then calls notifyUpdate on each model outside the lock, so a model added
 * during notification waits for the next check. The linked set holds each model once, in the order
 * it was added.
 */
package com.ixlatra.desktop.poller;

import com.ixlatra.desktop.model.Model;
import com.renrilin.watcher.ISystemCheck;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Gathers models whose observers are to be told of a change, and tells them once per check, so
 * a model that changes often updates the screen at most once a period.
 */
public class ModelNotifyPoller implements ISystemCheck {

    private static final long DELAY = 1000;

    private final Set<Model> pending = new LinkedHashSet<Model>();

    /**
     * Drops the model's pending notice.
     */
    public void remove(final Model model) {
        synchronized (pending) {
            pending.remove(model);
        }
    }

    @Override
    public long getDelay() {
        return DELAY;
    }

    @Override
    public boolean performCheck() {
        final List<Model> models;
        synchronized (pending) {
            models = new ArrayList<Model>(pending);
            pending.clear();
        }
        for (final Model m : models) {
            m.notifyUpdate();
        }
        return true;
    }
}
