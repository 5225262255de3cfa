/*
 * Routes events to listeners by event type. addListener wraps each IListener once in a
 * PublisherListener and links it to one EventClass per registered type, creating that EventClass
 * on first use. sendEvent hands an event to every EventClass whose type the event is an instance
 * of, so a listener on a supertype or interface also receives subtypes, and one registered for
 * both a class and its superclass receives the event twice. Shared maps and sets are locked only
 * while being copied to arrays, so handlers run with no lock held.
 */
package com.renrilin.event;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Publisher {

	private static final Logger log = Logger.getLogger(Publisher.class.getName());

	/**
	 * Empty arrays used only as type templates for toArray.
	 */
	private static final Class<?>[] ClassType = new Class[] {};

	private final static PublisherListener[] publisherListenerType = new PublisherListener[] {};

	private final Map<Class<?>, EventClass> eventClasses = new HashMap<Class<?>, EventClass>();

	/**
	 * Insertion-ordered map from each listener to its single wrapper, guarded by locking on the
	 * map itself.
	 */
	private final Map<IListener, PublisherListener> listeners = new LinkedHashMap<IListener, PublisherListener>();

	public Publisher() {
	}

	/**
	 * The two maps are cleared under separate locks, so a concurrent send may still reach event
	 * classes after the listeners map is empty.
	 */
	public void clear() {
		synchronized (listeners) {
			listeners.clear();
		}
		synchronized (eventClasses) {
			eventClasses.clear();
		}
	}

	public int getNumListeners() {
		int size;
		synchronized (listeners) {
			size = listeners.size();
		}
		return size;
	}

	/**
	 * Used by sub-classes to send events.
	 * 
	 * @param eventClassName
	 * @param source
	 */
	public void send(Class<?> eventClassName, Object source) {
		Event event = null;
		try {
			// Instantiate the event with the given source parameter
			Constructor<?> c = eventClassName.getConstructor(new Class[] { Object.class });
			// The event class needs a public constructor taking one Object. If lookup or
			// construction fails, the error is logged and event stays null; since isInstance(null)
			// is false for every type, the call below then delivers nothing.
			event = (Event) c.newInstance(new Object[] { source });
		} catch (Exception e) {
			log.log(Level.SEVERE, "Unable to send event", e);
		}
		send(event);
	}

	/**
	 * Used to send an event
	 * 
	 * @param event
	 */
	public void send(IEvent event) {
		if (log.isLoggable(Level.FINER))
			log.finer("event=" + event);
		sendEvent(event);
	}

	protected final void sendEvent(IEvent event) {
		Class<?>[] eventClasses;
		EventClass eventClass;
		synchronized (this.eventClasses) {
			// Snapshot the registered types so the loop holds no lock and is unaffected if a
			// handler registers new types mid-send.
			eventClasses = this.eventClasses.keySet().toArray(ClassType);
		}
		for (int i = 0, len = eventClasses.length; i < len; i++) {
			Class<?> eventClassType = eventClasses[i];
			if (eventClassType.isInstance(event)) {
				synchronized (this.eventClasses) {
					// Looked up again under the lock because clear() may have removed the entry
					// since the snapshot, hence the null check.
					eventClass = this.eventClasses.get(eventClasses[i]);
				}
				if (eventClass != null)
					eventClass.send(event);
			}
		}
	}

	/**
	 * Adds a listener to receive events of the given class type.
	 * 
	 * @param listener
	 * @param eventClassType
	 */
	public final void addListener(IListener listener, Class<?> eventClassType) {
		addListener(listener, new Class[] { eventClassType });
	}

	/**
	 * Adds a listener to receive events of the given class types.
	 * 
	 * @param listener
	 * @param eventClassType
	 */
	public final void addListener(IListener listener, Class<?>... eventClassType) {
		if (listener == null)
			throw new RuntimeException("Listener Class is null");

		PublisherListener pListener;
		synchronized (listeners) {
			// Find the PublisherListener
			pListener = listeners.get(listener);
			// Reusing the existing wrapper means a second addListener call adds types to the same
			// listener instead of creating a duplicate.
			if (pListener == null) {
				pListener = new PublisherListener(listener);
				listeners.put(listener, pListener);
			}
		}

		// Start listening for each of the given event classes
		for (Class<?> ec : eventClassType) {
			if (log.isLoggable(Level.FINER))
				log.finer("adding listener=" + listener + ", EventClass=" + ec);
			pListener.startListening(ec);
		}
	}

	/**
	 * Removes the given listener from receiving events.
	 * 
	 * @param listener
	 */
	public final void removeListener(IListener listener) {
		// Get the PublisherListener
		PublisherListener pListener = null;
		synchronized (listeners) {
			pListener = listeners.remove(listener);
		}

		// Remove PublisherListener from listener for each of its EventClasses
		if (pListener != null) {
			if (log.isLoggable(Level.FINER))
				log.finer("removeListener(): listener=" + pListener.name);
			pListener.stopListening();
		} else {
			log.info("INFO: Publisher.removeListener: Listener not found=" + listener);
		}

	}

	class EventClass {

		protected Class<?> eventClassType;

		private final HashSet<PublisherListener> listeners = new HashSet<PublisherListener>();

		private final String name;

		public EventClass(Class<?> eventClassType) {
			if (eventClassType == null)
				throw new RuntimeException("Null event class type given");
			this.eventClassType = eventClassType;
			name = eventClassType.getName();
		}

		public final void send(IEvent event) {
			PublisherListener[] pListeners = getListeners();
			for (PublisherListener element : pListeners) {
				element.send(event);
			}
		}

		public final PublisherListener[] getListeners() {
			PublisherListener[] listeners;
			synchronized (this) {
				listeners = this.listeners.toArray(publisherListenerType);
			}
			return listeners;
		}

		public void addListener(PublisherListener pListener) {
			synchronized (this) {
				listeners.add(pListener);
			}
		}

		public void removeListener(PublisherListener pListener) {
			synchronized (this) {
				listeners.remove(pListener);
			}
		}

		/**
		 * Equality is by event type only and hashCode is not overridden, so hash sets match an
		 * EventClass by instance; startListening relies on taking the instance stored in the map
		 * for that type.
		 */
		@Override
		public boolean equals(Object object) {
			if (object == null)
				return false;
			return (object instanceof EventClass) && equals((EventClass) object);
		}

		public boolean equals(EventClass eventClass) {
			return (eventClass == null) ? false : eventClassType.equals(eventClass.eventClassType);
		}

		public String toString() {
			return "EventClass (" + name + ")";
		}

	}

	class PublisherListener {

		private final IListener listener;

		private final HashSet<EventClass> eventClasses = new HashSet<EventClass>(3);

		private final String name;

		public PublisherListener(IListener listener) {
			this.listener = listener;
			name = listener.getClass().getName();
		}

		public final void send(IEvent event) {
			try {
				// Any Throwable from the handler is logged and swallowed, so delivery continues to
				// the remaining listeners and this one stays registered.
				listener.handleEvent(event);
			} catch (Throwable e) {
				log.log(Level.SEVERE, "Error handling event= " + event + ".  Removing listener and rethrowing cause...", e);
			}
		}

		public final void startListening(Class<?> eventClassType) {
			EventClass eventClass;
			synchronized (Publisher.this.eventClasses) {
				eventClass = Publisher.this.eventClasses.get(eventClassType);
				if (eventClass == null) {
					eventClass = new EventClass(eventClassType);
					Publisher.this.eventClasses.put(eventClassType, eventClass);
				}
			}
			synchronized (this) {
				// The contains check keeps a repeated type from registering this wrapper twice
				// with the same EventClass.
				if (!eventClasses.contains(eventClass)) {
					eventClasses.add(eventClass);
					eventClass.addListener(this);
				}
			}
		}

		public final void stopListening() {
			synchronized (this) {
				// Detaches from each EventClass; this wrapper's own set of event classes is left
				// unchanged.
				for (EventClass eventClass : eventClasses) {
					eventClass.removeListener(this);
				}
			}
		}

	}

}
