/*
 * Configures a composite's FormLayout through chained calls that write straight into the layout
 * object, so the settings apply on the composite's next layout. An existing FormLayout is reused,
 * keeping its earlier settings; any other layout is replaced.
 */
package com.renrilin.swt.layout;

import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

/**
 * Sets up the FormLayout of a composite; a composite without one gets a new FormLayout.
 */
public class FormLayoutBuilder extends AbstractLayoutBuilder {

	private final FormLayout layout;

	public FormLayoutBuilder(Composite composite) {
		super(composite);
		Layout current = composite.getLayout();
		if (current instanceof FormLayout) {
			layout = (FormLayout) current;
		} else {
			layout = new FormLayout();
			composite.setLayout(layout);
		}
	}

	/**
	 * No margins and no spacing.
	 */
	public FormLayoutBuilder compact() {
		// FormLayout adds marginWidth and marginHeight on top of the per-side margins, so both
		// sets are zeroed.
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.marginTop = 0;
		layout.marginRight = 0;
		layout.marginBottom = 0;
		layout.spacing = 0;
		return this;
	}

	public FormLayoutBuilder margin(int width, int height) {
		layout.marginWidth = width;
		layout.marginHeight = height;
		return this;
	}

	public FormLayoutBuilder margin(int left, int top, int right, int bottom) {
		layout.marginLeft = left;
		layout.marginTop = top;
		layout.marginRight = right;
		layout.marginBottom = bottom;
		return this;
	}

	/**
	 * The gap FormLayout leaves between attached controls.
	 */
	public FormLayoutBuilder spacing(int spacing) {
		layout.spacing = spacing;
		return this;
	}
}
