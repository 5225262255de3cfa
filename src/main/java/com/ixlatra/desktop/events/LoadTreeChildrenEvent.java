/*
 * Carries the source and the tree element whose children are wanted to listeners of the event
 * system.
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.Event;

/**
 * Sent by a tree when the children of an element are needed, for instance when it is expanded.
 */
public class LoadTreeChildrenEvent extends Event {
    private static final long serialVersionUID = 6148101513604573210L;

    private final Object element;

    public LoadTreeChildrenEvent(final Object source, final Object element) {
        super(source);
        this.element = element;
    }

    public Object getElement() {
        return element;
    }
}
