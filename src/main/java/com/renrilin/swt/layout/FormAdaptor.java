/*
 * Turns the generic IListener callback into typed handleEvent calls. The single listener instance
 * tests which FormEvent subclass arrived and calls the matching overload, which does nothing
 * unless a subclass overrides it.
 */
package com.renrilin.swt.layout;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;

/**
 * FormEvent.Listener with empty handlers; subclasses override the ones they need. Events are
 * handled at once on the sending thread.
 */
public abstract class FormAdaptor implements FormEvent.Listener {

	private final IListener listener = new IListener() {
		public void handleEvent(IEvent event) {
			// Events of any other type are ignored.
			if (event instanceof FormEvent.SubmitEvent) {
				FormAdaptor.this.handleEvent((FormEvent.SubmitEvent) event);
			} else if (event instanceof FormEvent.ModifyEvent) {
				FormAdaptor.this.handleEvent((FormEvent.ModifyEvent) event);
			} else if (event instanceof FormEvent.CancelEvent) {
				FormAdaptor.this.handleEvent((FormEvent.CancelEvent) event);
			}
		}
	};

	public IListener getListener() {
		return listener;
	}

	public void handleEvent(FormEvent.SubmitEvent event) {}

	public void handleEvent(FormEvent.ModifyEvent event) {}

	public void handleEvent(FormEvent.CancelEvent event) {}
}
