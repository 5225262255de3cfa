/*
 * Event pairing a tree node, held as the event source, with the new check state that listeners
 * read through isChecked.
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.Event;

/**
 * Sent when a tree node is checked or unchecked; the source is the node.
 */
public class TreeCheckEvent extends Event {
    private static final long serialVersionUID = -2271760925787606414L;

    /**
     * Fixed at construction: true for the checked state, false for unchecked.
     */
    private final boolean checked;

    public TreeCheckEvent(final Object node, final boolean checked) {
        super(node);
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }
}
