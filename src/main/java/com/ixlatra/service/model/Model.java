package com.ixlatra.service.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the persisted service models. Observers are runtime only: they are never serialized, so a model read back
 * from disk starts without any.
 */
public class Model implements Serializable {
    private static final long serialVersionUID = -2906251227315623398L;
    private static final Logger log = Logger.getLogger(Model.class.getName());

    /**
     * Told about a model after a change; the UI controller uses it to push the new state to connected clients.
     */
    public interface IModelObserver {
        void modelUpdated(Model model);
    }

    private transient List<IModelObserver> observers;

    public synchronized void addObserver(IModelObserver observer) {
        if (observers == null) {
            observers = new ArrayList<IModelObserver>();
        }
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public synchronized void removeObserver(IModelObserver observer) {
        if (observers != null) {
            observers.remove(observer);
        }
    }

    /**
     * Calls every observer with this model. A failing observer is logged and does not stop the others.
     */
    public void notifyObservers() {
        final List<IModelObserver> copy;
        synchronized (this) {
            if (observers == null || observers.isEmpty()) {
                return;
            }
            copy = new ArrayList<IModelObserver>(observers);
        }
        for (IModelObserver o : copy) {
            try {
                o.modelUpdated(this);
            } catch (Throwable e) {
                log.log(Level.WARNING, "Exception notifying observer " + o + " of " + getClass().getSimpleName() + ", " + e, e);
            }
        }
    }
}
