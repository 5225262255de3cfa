/*
 * Turns the generic listener callback into per-type handlers: handleEvent(IEvent) routes a
 * JoinEvent to handleEvent(JoinEvent) and drops every other event.
 */
package com.renrilin.peer;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.peer.event.JoinEvent;

/**
 * Listener for peer events that calls the handleEvent method of the event's type, which does
 * nothing here; a subclass overrides the ones it wants.
 */
public class PeerEventAdapter implements IListener {

    public void handleEvent(IEvent event) {
        // Only JoinEvent is routed; any other event type reaches no handler.
        if (event instanceof JoinEvent) {
            handleEvent((JoinEvent) event);
        }
    }

    public void handleEvent(JoinEvent event) {
    }
}
