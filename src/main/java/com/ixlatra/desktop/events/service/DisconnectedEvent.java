/*
 * Event with nothing but its source, signalling to listeners that the service connection dropped.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.Event;

/**
 * The connection to the service was lost.
 */
public class DisconnectedEvent extends Event {
    private static final long serialVersionUID = 3081108365240L;

    public DisconnectedEvent(final Object source) {
        super(source);
    }
}
