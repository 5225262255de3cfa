/*
 * Base for panels shown one at a time in a detail area. hide and onShow are hooks whose defaults
 * allow the switch and do nothing. The dynamic flag is only stored here, for the code that
 * switches panels.
 */
package com.renrilin.swt.view;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A panel of a stacked detail area. Before another panel is shown the current one is asked to
 * hide and may refuse; a dynamic panel is disposed once hidden.
 */
public abstract class HideablePanel extends AppComposite {

	private boolean dynamic = false;

	public HideablePanel(Composite parent) {
		this(parent, null);
	}

	/**
	 * id - null or empty for the class's simple name.
	 */
	public HideablePanel(Composite parent, String id) {
		// Uses SWT.NONE as the style; the id goes on to AppComposite.
		super(parent, id, SWT.NONE);
	}

	/**
	 * Called before another panel replaces this one; false keeps this panel shown.
	 */
	public boolean hide() {
		// Returns true by default, so a panel that doesn't override hide never blocks a switch.
		return true;
	}

	/**
	 * Called when the panel is shown; event is what asked for it, and may be null.
	 */
	public void onShow(IEvent event) {
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	/**
	 * Registers a listener for the panel's own events; with no event classes given nothing is
	 * registered here, so panels override this with the events they send.
	 */
	public void addListener(IListener l) {
		// The empty array selects the varargs overload inherited from AppComposite.
		addListener(l, new Class[0]);
	}
}
