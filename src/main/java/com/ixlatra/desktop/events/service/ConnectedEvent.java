/*
 * Event for an established connection, storing its source and a connected flag given by the
 * caller.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.Event;

/**
 * The connection to the service is up.
 */
public class ConnectedEvent extends Event {
    private static final long serialVersionUID = 5702945510347180247L;

    private final boolean connected;

    public ConnectedEvent(final Object source, final boolean connected) {
        super(source);
        this.connected = connected;
    }
}
