/*
 * Adapts any object into an IListener by reflection, so a plain class can receive events through
 * public methods named after the event types. Each event class is resolved once to a handler
 * Method by walking its type hierarchy. The result, including a miss, is cached per event class.
 * Exceptions from the handler are rethrown unwrapped when unchecked and wrapped otherwise, so
 * callers see the handler's own failure.
 */
package com.renrilin.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands each event to a public method of the target, on the caller's thread. For the event's class,
 * then each superclass and then each interface, the method looked for is
 * handle&lt;SimpleName&gt;(that type), then handleEvent(that type); the first found is called. Events
 * with no such method are dropped.
 */
public class Listener implements IListener {

	private static final Logger log = Logger.getLogger(Listener.class.getName());

	public static final String METHOD_PREFIX = "handle";

	private final Object target;

	/**
	 * Maps an event class to its handler, or to null when there is none, so misses are not
	 * searched again. Access is guarded by synchronizing on the map itself.
	 */
	private final Map<Class<?>, Method> methodCache = new HashMap<Class<?>, Method>();

	public Listener(Object target) {
		if (target == null)
			throw new IllegalArgumentException("Listener target is null");
		this.target = target;
	}

	public void handleEvent(IEvent event) {
		if (event == null)
			return;
		Method method = findMethod(event.getClass());
		if (method == null) {
			if (log.isLoggable(Level.FINEST))
				log.finest("No handler for event=" + event + ", target=" + target);
			return;
		}
		try {
			method.invoke(target, event);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new RuntimeException("Exception handling event=" + event + ", target=" + target, cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Unable to call handler for event=" + event + ", target=" + target, e);
		}
	}

	private Method findMethod(Class<?> eventClass) {
		synchronized (methodCache) {
			// containsKey is used instead of a null check on get, because a stored null is a
			// cached miss.
			if (methodCache.containsKey(eventClass))
				return methodCache.get(eventClass);
		}
		// The search runs outside the lock, so two threads can search the same class at once. Both
		// find the same method, and the second put overwrites the first with an equal value.
		Method method = null;
		for (Class<?> type : eventTypes(eventClass)) {
			// For an event class PingEvent, handlePingEvent(PingEvent) is tried first, then
			// handleEvent(PingEvent), then the same pair for each supertype in order.
			method = getMethod(METHOD_PREFIX + type.getSimpleName(), type);
			if (method == null)
				method = getMethod("handleEvent", type);
			if (method != null)
				break;
		}
		synchronized (methodCache) {
			methodCache.put(eventClass, method);
		}
		return method;
	}

	private Method getMethod(String name, Class<?> paramType) {
		try {
			// getMethod finds only public methods, including inherited ones, whose single
			// parameter is exactly this type.
			Method m = target.getClass().getMethod(name, paramType);
			// A public method of a non-public class can only be called when made accessible.
			m.setAccessible(true);
			return m;
		} catch (NoSuchMethodException e) {
			return null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * The class and its superclasses up to Object, then all their interfaces.
	 */
	private static List<Class<?>> eventTypes(Class<?> eventClass) {
		List<Class<?>> types = new ArrayList<Class<?>>();
		for (Class<?> c = eventClass; c != null && c != Object.class; c = c.getSuperclass())
			types.add(c);
		// An index loop is used because the list grows while it is scanned: interfaces added here
		// are themselves scanned, so their superinterfaces follow them. contains keeps each type
		// only once.
		for (int i = 0; i < types.size(); i++) {
			for (Class<?> in : types.get(i).getInterfaces()) {
				if (!types.contains(in))
					types.add(in);
			}
		}
		return types;
	}

	@Override
	public boolean equals(Object o) {
		// Two Listener wrappers around the same target are equal.
		return (o instanceof Listener) && target.equals(((Listener) o).target);
	}

	@Override
	public int hashCode() {
		return target.hashCode();
	}

	@Override
	public String toString() {
		return "Listener[target=" + target + "]";
	}
}
