/*
 * Sends text modify events and plain selection events to the abstract handleModify, so a subclass
 * writes one method for every kind of control; default selection is ignored.
 */
package com.renrilin.swt.util;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Routes text edits and selections to handleModify.
 */
public abstract class ControlChangeAdapter implements ControlChangeListener {

	public void modifyText(ModifyEvent e) {
		handleModify(e);
	}

	public void widgetSelected(SelectionEvent e) {
		handleModify(e);
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		// Enter in a text or a double click is not a change
	}
}
