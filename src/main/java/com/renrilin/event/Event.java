/*
 * Base event that stores its source and names itself by its runtime class, so each subclass gets
 * its own name from getName without overriding it. A deserialized event has a null source.
 */
package com.renrilin.event;

import java.io.Serializable;

/**
 * An event with the object it came from. The source is not serialized.
 */
public class Event implements IEvent, Serializable {

	private static final long serialVersionUID = -2768290532913519011L;

	private transient Object source;

	public Event(Object source) {
		this.source = source;
	}

	public Object getSource() {
		return source;
	}

	public String getName() {
		return getClass().getName();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[source=" + source + "]";
	}
}
