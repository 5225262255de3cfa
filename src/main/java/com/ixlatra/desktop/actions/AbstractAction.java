/*
 * Base class for actions that are both JFace actions and events of the shared event library. Each
 * action lazily builds one UIListener for itself, so replies sent to handleEvent reach the
 * subclass's typed handler methods on the display thread.
 */
package com.ixlatra.desktop.actions;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.swt.util.UIListener;
import com.renrilin.utils.LangUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;

/**
 * A desktop action, run on the display thread through ActionManager. An action is also the event
 * that a panel is shown for, and it can listen for replies: events go to its handleEvent method
 * for the event's class, on the display thread.
 */
public abstract class AbstractAction extends Action implements IEvent, IListener {

    private IListener dispatcher;

    @Override
    public abstract void run();

    public String getName() {
        return LangUtils.getClassShortName(getClass());
    }

    /**
     * The action is its own source.
     */
    public Object getSource() {
        return this;
    }

    /**
     * The dispatcher is made once, under the action's own lock, so concurrent first calls share
     * it; dispatching happens after the lock is released.
     */
    public void handleEvent(final IEvent event) {
        IListener d;
        synchronized (this) {
            if (dispatcher == null) {
                dispatcher = new UIListener(this, Display.getDefault());
            }
            d = dispatcher;
        }
        d.handleEvent(event);
    }
}
