/*
 * A Canvas with its own Publisher: listeners register for event classes, and sendEvent hands
 * events to them. The listener field is the canvas's receiving end, made from UIListener, and
 * getListener gives it to other publishers.
 */
package com.renrilin.swt.view;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Publisher;
import com.renrilin.swt.util.UIListener;

import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A canvas that publishes events like AppComposite; its own listener calls its handleEvent
 * methods on the display thread.
 */
public class AppCanvas extends Canvas {

	private final Publisher publisher = new Publisher();

	/**
	 * Protected and not final, so a subclass can put another listener here before getListener is
	 * called.
	 */
	protected IListener listener = new UIListener(this);

	public AppCanvas(Composite parent, int style) {
		super(parent, style);
	}

	public IListener getListener() {
		return listener;
	}

	public void addListener(IListener l, Class<?>... eventClassTypes) {
		// The varargs form registers one listener for several event classes at once.
		publisher.addListener(l, eventClassTypes);
	}

	public void addListener(IListener l, Class<?> eventClassType) {
		publisher.addListener(l, eventClassType);
	}

	public void sendEvent(IEvent event) {
		publisher.send(event);
	}
}
