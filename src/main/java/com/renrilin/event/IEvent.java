/*
 * Contract met by every event handed to listeners: a name and an originating object.
 */
package com.renrilin.event;

/**
 * An event handed from a publisher to its listeners.
 */
public interface IEvent {

	String getName();

	Object getSource();
}
