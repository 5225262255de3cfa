/*
 * Wraps the GridData of one control and edits it in place, so the control's cell changes at the
 * composite's next layout. Existing GridData is reused, so every builder made for the same control
 * edits one object, and values from earlier calls stay until a setter overwrites them.
 */
package com.renrilin.swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

/**
 * Sets up the GridData of one control; a control without GridData gets a new one. A builder made
 * without a control works on a GridData of its own (getData). Each setter returns the builder.
 */
public class GridLayoutDataBuilder {

	/**
	 * Null only when the no-argument constructor is used; include then sets exclude but shows or
	 * hides nothing.
	 */
	private final Control control;

	private final GridData data;

	public static GridLayoutDataBuilder create(Control control) {
		return new GridLayoutDataBuilder(control);
	}

	/**
	 * The GridData made here is attached to no control.
	 */
	public GridLayoutDataBuilder() {
		this.control = null;
		this.data = new GridData();
	}

	public GridLayoutDataBuilder(Control control) {
		this.control = control;
		// Layout data that is not a GridData is replaced, and whatever the control held before is
		// dropped.
		Object current = control.getLayoutData();
		if (current instanceof GridData) {
			data = (GridData) current;
		} else {
			data = new GridData();
			control.setLayoutData(data);
		}
	}

	/**
	 * Fills and grabs the free space in each direction given true; false aligns to the start
	 * without grabbing.
	 */
	public GridLayoutDataBuilder fill(boolean horizontal, boolean vertical) {
		// Example: fill(true, false) gives FILL with grab horizontally and CENTER without grab
		// vertically; a false vertical value centres the control rather than putting it at the
		// top.
		data.horizontalAlignment = horizontal ? SWT.FILL : SWT.BEGINNING;
		data.grabExcessHorizontalSpace = horizontal;
		data.verticalAlignment = vertical ? SWT.FILL : SWT.CENTER;
		data.grabExcessVerticalSpace = vertical;
		return this;
	}

	/**
	 * SWT.LEFT/CENTER/RIGHT/FILL and SWT.TOP/CENTER/BOTTOM/FILL; SWT.DEFAULT keeps that direction.
	 */
	public GridLayoutDataBuilder align(int horizontal, int vertical) {
		// SWT.DEFAULT (-1) marks a direction to leave as it is.
		if (horizontal != SWT.DEFAULT) {
			data.horizontalAlignment = horizontal;
		}
		if (vertical != SWT.DEFAULT) {
			data.verticalAlignment = vertical;
		}
		return this;
	}

	public GridLayoutDataBuilder span(int columns) {
		data.horizontalSpan = columns;
		return this;
	}

	public GridLayoutDataBuilder span(int columns, int rows) {
		data.horizontalSpan = columns;
		data.verticalSpan = rows;
		return this;
	}

	/**
	 * Width and height hints; SWT.DEFAULT (-1) leaves that size to the control.
	 */
	public GridLayoutDataBuilder size(int width, int height) {
		data.widthHint = width;
		data.heightHint = height;
		return this;
	}

	public GridLayoutDataBuilder indent(int x, int y) {
		data.horizontalIndent = x;
		data.verticalIndent = y;
		return this;
	}

	public GridLayoutDataBuilder indentX(int x) {
		data.horizontalIndent = x;
		return this;
	}

	public GridLayoutDataBuilder indentY(int y) {
		data.verticalIndent = y;
		return this;
	}

	/**
	 * No indents.
	 */
	public GridLayoutDataBuilder compact() {
		return indent(0, 0);
	}

	/**
	 * Shows the control and gives it its place in the grid, or hides it and leaves it out.
	 */
	public GridLayoutDataBuilder include(boolean include) {
		// exclude takes the cell out of the grid's sizing, while setVisible alone would hide the
		// control and keep its space. Both are set together, so a hidden control leaves no gap.
		data.exclude = !include;
		if (control != null && !control.isDisposed()) {
			control.setVisible(include);
		}
		return this;
	}

	/**
	 * Shows or hides the control; a hidden one keeps no place in the grid either.
	 */
	public GridLayoutDataBuilder visible(boolean visible) {
		return include(visible);
	}
}
