/*
 * An Event carrying nothing beyond its source, sent after a watcher has delivered a batch of file
 * changes.
 */
package com.renrilin.io.filewatcher.events;

import com.renrilin.event.Event;

/**
 * Sent after a watcher has delivered a batch of file changes.
 */
public class FinishedEvent extends Event {

    private static final long serialVersionUID = 1L;

    public FinishedEvent(Object source) {
        super(source);
    }
}
