/*
 * Immutable event carrying the sending tree as its source and one flag fixed at construction, so a
 * listener learns whether any file is checked without asking the tree again.
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.Event;

/**
 * Sent by a file tree when its checked files change; isFilesSelected tells whether any file is
 * still checked.
 */
public class TreeModifiedEvent extends Event {
    private static final long serialVersionUID = 2466373929404573094L;

    private final boolean filesSelected;

    public TreeModifiedEvent(final Object source, final boolean filesSelected) {
        super(source);
        this.filesSelected = filesSelected;
    }

    public boolean isFilesSelected() {
        return filesSelected;
    }
}
