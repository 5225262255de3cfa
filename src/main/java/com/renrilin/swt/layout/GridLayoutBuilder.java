/*
 * Wraps the GridLayout of one composite and changes it in place, so the settings take effect at
 * the composite's next layout. An existing GridLayout is reused, not replaced, so several builders
 * on the same composite share one layout and see each other's changes.
 */
package com.renrilin.swt.layout;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Sets up the GridLayout of a composite; a composite without one gets a new GridLayout. Each
 * setter returns the builder so calls chain.
 */
public class GridLayoutBuilder extends AbstractLayoutBuilder {

	private final GridLayout layout;

	public static GridLayoutBuilder create(Composite composite) {
		return new GridLayoutBuilder(composite);
	}

	public GridLayoutBuilder(Composite composite) {
		super(composite);
		// After this branch, layout is always the layout the composite uses, which every setter
		// below relies on.
		Layout current = composite.getLayout();
		if (current instanceof GridLayout) {
			layout = (GridLayout) current;
		} else {
			layout = new GridLayout();
			composite.setLayout(layout);
		}
	}

	public GridLayoutBuilder columns(int columns) {
		layout.numColumns = columns;
		return this;
	}

	/**
	 * No margins and no spacing.
	 */
	public GridLayoutBuilder compact() {
		// GridLayout adds marginLeft, marginTop, marginRight and marginBottom to marginWidth and
		// marginHeight, so both pairs must be zero to leave no margin.
		margin(0, 0, 0, 0);
		margin(0, 0);
		spacing(0, 0);
		return this;
	}

	public GridLayoutBuilder spacing(int spacing) {
		return spacing(spacing, spacing);
	}

	public GridLayoutBuilder spacing(int horizontal, int vertical) {
		layout.horizontalSpacing = horizontal;
		layout.verticalSpacing = vertical;
		return this;
	}

	/**
	 * The margins on both sides (width) and above and below (height).
	 */
	public GridLayoutBuilder margin(int width, int height) {
		layout.marginWidth = width;
		layout.marginHeight = height;
		return this;
	}

	/**
	 * The margins on each side, added to the width and height margins.
	 */
	public GridLayoutBuilder margin(int left, int top, int right, int bottom) {
		layout.marginLeft = left;
		layout.marginTop = top;
		layout.marginRight = right;
		layout.marginBottom = bottom;
		return this;
	}

	/**
	 * Shows a group's controls, or hides them and leaves them out of the grid.
	 */
	public GridLayoutBuilder include(boolean include, Enum group) {
		// Disposed controls are skipped because reading their layout data would throw. Nothing is
		// laid out here, so the change shows only after the composite's next layout.
		for (Control c : getGroupControls(group)) {
			if (!c.isDisposed()) {
				new GridLayoutDataBuilder(c).include(include);
			}
		}
		return this;
	}
}
