package com.renrilin.swt.util;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * Forwards each event to a public handleEvent method on the target. The method's parameter is the
 * event's class or its nearest superclass that has such a method.
 */
public class UIListener implements IListener {

	private static final Logger log = Logger.getLogger(UIListener.class.getName());

	public static final String METHOD_PREFIX = "handleEvent";

	private final Object target;
	private final Display display;
	private final Map<Class<?>, Method> methodCache = new HashMap<Class<?>, Method>();

	/**
	 * Listens for event for the display of the provided <code>Widget</code>.
	 * 
	 * @param widget
	 */
	public UIListener(Widget widget) {
		// The widget itself is the target.
		this(widget, widget.getDisplay());
	}

	/**
	 * Listens for event for the display of the provided <code>Widget</code>.
	 * 
	 * @param widget
	 */
	public UIListener(Object target, Widget widget) {
		this(target, widget.getDisplay());
	}

	/**
	 * Listens for event for the provided display. Events will be posted on that display's SWT thread.
	 * 
	 * @param display
	 */
	public UIListener(Object target, Display display) {
		this.target = target;
		this.display = display;
	}

	public void handleEvent(IEvent event) {
		// Events with no matching method are dropped without logging.
		Method method = findMethod(event.getClass());
		if (method == null)
			return;

		// don't process if diplay is disposed
		if (display.isDisposed())
			return;

		// don't process if target is disposed
		if (target instanceof Widget && ((Widget) target).isDisposed())
			return;

		// if in the display thread, handle the event directly
		if (display.getThread() == Thread.currentThread())
			handleEvent(method, event);
		// else post within display thread
		else
			display.asyncExec(new Runnable() {
				public void run() {
					handleEvent(method, event);
				}
			});
	}

	private void handleEvent(Method method, IEvent event) {
		try {
			// Handler failures are logged, not rethrown. For a reflective call the underlying
			// cause is logged.
			method.invoke(target, new Object[] { event });
		} catch (Throwable e) {
			if (e.getCause() != null)
				log.log(Level.WARNING, e.getCause().toString(), e.getCause());
			else
				log.log(Level.WARNING, e.toString(), e);
		}
	}

	/**
	 * Only public methods are found, inherited ones included. Interfaces of the event class are
	 * not searched.
	 */
	private final Method findMethod(Class<?> paramType) {
		Method targetMethod = null;
		synchronized (this) {
			targetMethod = methodCache.get(paramType);
		}
		// The lock covers only the map access. Two threads may search at once, but both store the
		// same result. Misses are cached as null, so each event class is searched once.
		if (targetMethod == null) {
			Class<?> currentEvent = paramType;

			// The search stops before Object, so a handleEvent(Object) is never chosen.
			while (targetMethod == null && !currentEvent.equals(Object.class) && !currentEvent.equals(Object.class)) {
				try {
					targetMethod = target.getClass().getMethod("handleEvent", new Class[] { currentEvent });
				} catch (NoSuchMethodException e) {
					currentEvent = currentEvent.getSuperclass();
				}
			}
			synchronized (this) {
				methodCache.put(paramType, targetMethod);
			}
		}
		return targetMethod;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return super.toString() + ": target=" + target;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		// Equality depends only on the target, not the display. A null target is never equal, even
		// to itself. hashCode follows the same rule.
		if (o instanceof UIListener) {
			UIListener l = (UIListener) o;
			if ((target != null) && (l.target != null))
				return target.equals(l.target);
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return target == null ? super.hashCode() : target.hashCode();
	}
}
