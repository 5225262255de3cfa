/*
 * Event carrying only its source, passed straight to the base Event constructor; subclasses add
 * nothing here but their own type.
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.Event;

/**
 * Asks for a task panel to be shown; each panel has its own subclass (see TaskPanel.getEventClass).
 */
public class TaskEvent extends Event {
    private static final long serialVersionUID = -4521316318470021838L;

    public TaskEvent(final Object source) {
        super(source);
    }
}
