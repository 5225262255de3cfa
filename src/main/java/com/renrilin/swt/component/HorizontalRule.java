/*
 * A Label created with the separator style, so it draws a horizontal line across its parent.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A horizontal separator line.
 */
public class HorizontalRule extends Label {

	public HorizontalRule(Composite parent) {
		super(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
	}

	/**
	 * SWT's checkSubclass throws for subclasses of its widgets; the empty override lets this one
	 * be created.
	 */
	@Override
	protected void checkSubclass() {
		// a plain separator label
	}
}
