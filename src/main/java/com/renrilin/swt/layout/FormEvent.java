/*
 * Defines the three form events as subclasses of FormEvent, so a listener can tell them apart by
 * type, and the Listener interface that receives them. A publisher delivers to the IListener from
 * getListener, which dispatches to the typed handleEvent overloads, as FormAdaptor does.
 */
package com.renrilin.swt.layout;

import com.renrilin.event.Event;
import com.renrilin.event.IListener;

/**
 * Events a form sends to its listeners: an edit (ModifyEvent), Enter or a submit button
 * (SubmitEvent) and a cancel button (CancelEvent). The source is the widget that caused it.
 */
public class FormEvent extends Event {

	/**
	 * Fixes the version of the serialized form; each subclass has its own.
	 */
	private static final long serialVersionUID = -2409214312390725517L;

	public FormEvent(Object source) {
		super(source);
	}

	public static class SubmitEvent extends FormEvent {
		private static final long serialVersionUID = 2710936187036618551L;

		public SubmitEvent(Object source) {
			super(source);
		}
	}

	public static class ModifyEvent extends FormEvent {
		private static final long serialVersionUID = -3046405906717421866L;

		public ModifyEvent(Object source) {
			super(source);
		}
	}

	public static class CancelEvent extends FormEvent {
		private static final long serialVersionUID = 4473913632702120340L;

		public CancelEvent(Object source) {
			super(source);
		}
	}

	/**
	 * Receives the form events. getListener gives the IListener that a publisher delivers to; it
	 * calls the matching handleEvent method.
	 */
	public interface Listener {
		IListener getListener();

		void handleEvent(SubmitEvent event);

		void handleEvent(ModifyEvent event);

		void handleEvent(CancelEvent event);
	}
}
