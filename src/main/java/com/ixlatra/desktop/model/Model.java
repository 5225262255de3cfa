/*
 * Broadcasts change notices from a model to its registered observers. notifyUpdate copies the
 * observer list under its lock and hands each observer to modelUpdate, which picks the thread. SWT
 * widgets that are disposed are dropped. Other widgets are called directly when already on their
 * display thread and queued with asyncExec otherwise, and non-widget observers are called at once.
 * invoke finds the callback by reflection, so observers need no fixed method, and it logs any
 * failure instead of rethrowing so one observer cannot stop the rest.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.renrilin.exception.DebugException;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Stopwatch;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Widget;

public class Model implements IModelObserver {

    /**
     * Synchronized list; notifyUpdate still locks it explicitly while copying, because iterating a
     * synchronized list is not guarded by the list itself.
     */
    private final List<IModelObserver> observers = Collections.synchronizedList(new ArrayList<IModelObserver>());

    public void addObserver(IModelObserver observer) {
        // Checked only when assertions are enabled.
        assert (observer != this) : "Never observe oneself or you will never stop observing";
        // contains uses equals, so for subclasses that override equals (RestoreJobModel compares
        // by job) a second instance holding an equal job counts as already registered and is not
        // added.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(IModelObserver observer) {
        observers.remove(observer);
    }

    public void notifyUpdate() {
        final Logger log = Logger.getLogger(getClass().getName());
        if (log.isLoggable(Level.FINEST)) {
            log.finest("Model Changed - " + this.toString());
        }
        List<IModelObserver> list = null;
        synchronized (observers) {
            // Copy is taken under the list's lock so observers may add or remove observers during
            // the loop, and so the lock is not held while callbacks run.
            list = new ArrayList<IModelObserver>(observers);
        }
        for (final IModelObserver ms : list) {
            modelUpdate(ms);
        } // for
    }

    private void modelUpdate(final IModelObserver observer) {
        if (observer instanceof Widget) {
            final Widget widget = (Widget) observer;
            if (widget.isDisposed()) {
                // remove disposed observers
                removeObserver(observer);
                return;
            }
            if (widget.getDisplay().getThread() == Thread.currentThread()) {
                // Direct on the current thread doesn't need an asyncExec()
                invoke(observer);
            } else {
                // Asynchronous on UI thread
                widget.getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        /*
                         * Need to check to make sure nothing changed between the start of
                         * the asyncExec() and the actual execution since it's asynchronous.
                         */
                        if (!widget.isDisposed()) {
                            invoke(observer);
                        }
                    }
                });
            }
        } else {
            invoke(observer);
        }
    }

    private void invoke(IModelObserver observer) {
        final Logger log = Logger.getLogger(getClass().getName());
        Stopwatch sw = (log.isLoggable(Level.FINEST)) ? new Stopwatch() : null;
        Method method = null;
        try {
            try {
                // getMethod matches only public methods whose parameter is exactly the model's
                // runtime class: a RestoreJobModel notifying looks for
                // handleModelUpdate(RestoreJobModel), and a handleModelUpdate(Model) would not
                // match.
                method = observer.getClass().getMethod("handleModelUpdate", getClass());
                method.invoke(observer, this);
                // sw is non-null only when FINEST was loggable on entry, and getElapsed is reached
                // only under the same check.
                if (log.isLoggable(Level.FINEST))
                    log.finest("  handleModelUpdate(" + observer.getClass().getSimpleName() + ") in "
                        + Formatter.getDurationString(sw.getElapsed()));
            } catch (NoSuchMethodException e) {
                // Fall back to the deprecated modelUpdate(Model)
                try {
                    method = observer.getClass().getMethod("modelUpdate", Model.class);
                    if (log.isLoggable(Level.FINEST))
                        log.finest("  DEPRECATED modelUpdate(Model) - " + observer.getClass().getSimpleName());
                    method.invoke(observer, this);
                    if (log.isLoggable(Level.FINEST))
                        log.finest("  DEPRECATED modelUpdate(Model) in " + Formatter.getDurationString(sw.getElapsed()));
                } catch (NoSuchMethodException e1) {
                    // Reached when neither callback exists; the warning carries a DebugException
                    // so the log shows where the notice came from.
                    final String msg = MessageFormat.format("Missing {0}.handleModelUpdate({1})", observer.getClass()
                        .getSimpleName(), getClass().getSimpleName());
                    final DebugException de = new DebugException(msg);
                    log.log(Level.WARNING, de.toString(), de);
                }
            }
        } catch (Throwable e) {
            // Catches exceptions thrown inside the observer, which arrive wrapped in
            // InvocationTargetException, as well as access errors; method is still null if lookup
            // itself failed, and MessageFormat then prints "null".
            final String msg = MessageFormat.format("Unable to invoke {0}, {1}", method, e);
            final DebugException de = new DebugException(msg, e);
            log.log(Level.WARNING, de.toString(), de);
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Gives the class name and hashCode with empty brackets, for example "Model@12345[  ]";
        // subclasses that override hashCode change the number.
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append(" ]");
        return buffer.toString();
    }
}
