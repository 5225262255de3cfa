/*
 * Joins SWT's ModifyListener and SelectionListener so one object can be added to both kinds of
 * control; TypedEvent is the common parent of their events.
 */
package com.renrilin.swt.util;

import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TypedEvent;

/**
 * One listener for both text edits and selections of a control; handleModify takes either kind.
 */
public interface ControlChangeListener extends ModifyListener, SelectionListener {

	void handleModify(TypedEvent e);
}
