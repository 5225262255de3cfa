/*
 * Carries the alerts collection to listeners as it was given; the raw Collection type leaves the
 * element type to the receiver.
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.Event;

import java.util.Collection;

/**
 * The alerts the service sent.
 */
public class AlertMessageEvent extends Event {
    private static final long serialVersionUID = 3384215064722624640L;

    private final Collection alerts;

    public AlertMessageEvent(final Object source, final Collection alerts) {
        super(source);
        this.alerts = alerts;
    }

    public Collection getAlerts() {
        return alerts;
    }
}
