/*
 * Callback contract: a publisher calls handleEvent for each event the listener is registered for.
 */
package com.renrilin.event;

/**
 * Receives the events of the publishers it is added to.
 */
public interface IListener {

	void handleEvent(IEvent event);
}
