/*
 * Contract for registering a listener for one or several event classes at once, and for removing a
 * listener.
 */
package com.renrilin.event;

/**
 * Something that listeners can be added to, to receive its events of the given class types.
 */
@SuppressWarnings("rawtypes")
public interface IPublisher {

	void addListener(IListener listener, Class eventClassType);

	void addListener(IListener listener, Class... eventClassTypes);

	void removeListener(IListener listener);
}
