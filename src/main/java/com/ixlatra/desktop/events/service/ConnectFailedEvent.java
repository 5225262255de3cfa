/*
 * Event with nothing but its source, signalling a failed connection attempt to listeners of this
 * type.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.Event;

/**
 * The connection to the service could not be made.
 */
public class ConnectFailedEvent extends Event {
    private static final long serialVersionUID = 7163119341849L;

    public ConnectFailedEvent(final Object source) {
        super(source);
    }
}
