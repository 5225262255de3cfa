/*
 * Builds a control's FormData through chained calls that each set FormAttachment fields directly
 * on the live FormData. Edge methods attach to the parent by percentage, 0 for left and top and
 * 100 for right and bottom. Relative methods attach to a side of another control, using spacingX
 * or spacingY as the offset. A builder made without a control is a template: clone(control) copies
 * its spacing and binds the copy. include() hides a control by zeroing its size and keeps the old
 * size on the control itself.
 */
package com.renrilin.swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Control;

/**
 * Sets up the FormData of one control; a control without FormData gets a new one. The spacing is
 * the gap used when a control is placed below, after or next to another one. Each setter returns
 * the builder so calls chain.
 */
public class FormLayoutDataBuilder implements Cloneable {

	/**
	 * The key under which include(false) stores the hidden control's previous {width, height} in
	 * the control's data.
	 */
	private static final String EXCLUDED_SIZE = FormLayoutDataBuilder.class.getName() + ".size";

	private Control control;

	/**
	 * Null on a template builder, so the attachment and size setters work only once a control is
	 * bound.
	 */
	private FormData data;

	protected int spacingX = 0;

	protected int spacingY = 0;

	/**
	 * A template not bound to any control; clone(control) binds a copy.
	 */
	public FormLayoutDataBuilder() {
	}

	public FormLayoutDataBuilder(Control control) {
		bind(control);
	}

	private void bind(Control c) {
		this.control = c;
		Object current = c.getLayoutData();
		// An existing FormData is reused so earlier attachments survive; any other layout data is
		// replaced.
		if (current instanceof FormData) {
			data = (FormData) current;
		} else {
			data = new FormData();
			c.setLayoutData(data);
		}
	}

	/**
	 * A builder for the control with this builder's settings (such as spacing).
	 */
	public FormLayoutDataBuilder clone(Control c) {
		try {
			// Object.clone copies every field, spacing included; bind then replaces the copied
			// control and FormData with those of the new control.
			FormLayoutDataBuilder b = (FormLayoutDataBuilder) super.clone();
			b.bind(c);
			return b;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public Control getControl() {
		return control;
	}

	public FormLayoutDataBuilder spacing(int x, int y) {
		this.spacingX = x;
		this.spacingY = y;
		return this;
	}

	public FormLayoutDataBuilder left(FormAttachment a) {
		data.left = a;
		return this;
	}

	public FormLayoutDataBuilder top(FormAttachment a) {
		data.top = a;
		return this;
	}

	public FormLayoutDataBuilder right(FormAttachment a) {
		data.right = a;
		return this;
	}

	public FormLayoutDataBuilder bottom(FormAttachment a) {
		data.bottom = a;
		return this;
	}

	public FormLayoutDataBuilder leftEdge() {
		return left(new FormAttachment(0, 0));
	}

	/**
	 * At the left edge, on the control's row (tops lined up).
	 */
	public FormLayoutDataBuilder leftEdge(Control c) {
		leftEdge();
		return top(new FormAttachment(c, 0, SWT.TOP));
	}

	/**
	 * Lines the left side up with the control's left side.
	 */
	private FormLayoutDataBuilder leftSide(Control c) {
		return left(new FormAttachment(c, 0, SWT.LEFT));
	}

	public FormLayoutDataBuilder topEdge() {
		return top(new FormAttachment(0, 0));
	}

	public FormLayoutDataBuilder rightEdge() {
		return right(new FormAttachment(100, 0));
	}

	/**
	 * At the right edge, on the control's row (tops lined up).
	 */
	public FormLayoutDataBuilder rightEdge(Control c) {
		rightEdge();
		return top(new FormAttachment(c, 0, SWT.TOP));
	}

	public FormLayoutDataBuilder bottomEdge() {
		return bottom(new FormAttachment(100, 0));
	}

	/**
	 * Places the control at x, y from the top left corner.
	 */
	public FormLayoutDataBuilder location(int x, int y) {
		left(new FormAttachment(0, x));
		return top(new FormAttachment(0, y));
	}

	/**
	 * Width and height; SWT.DEFAULT (-1) leaves that size to the control.
	 */
	public FormLayoutDataBuilder size(int width, int height) {
		data.width = width;
		data.height = height;
		return this;
	}

	/**
	 * Under the control, lined up with its left side.
	 */
	public FormLayoutDataBuilder below(Control c) {
		// With spacing(5, 8), the top sits 8 pixels below c's bottom.
		top(new FormAttachment(c, spacingY, SWT.BOTTOM));
		return leftSide(c);
	}

	/**
	 * The bottom ends above the control.
	 */
	public FormLayoutDataBuilder above(Control c) {
		// The negative offset moves the bottom up, leaving spacingY between it and c's top.
		return bottom(new FormAttachment(c, -spacingY, SWT.TOP));
	}

	/**
	 * Reaches down to just above the control.
	 */
	public FormLayoutDataBuilder down(Control c) {
		return above(c);
	}

	/**
	 * Right of the control, with the tops lined up.
	 */
	public FormLayoutDataBuilder after(Control c) {
		return after(c, c);
	}

	/**
	 * Right of leftOf; the top is lined up with topOf's top when topOf is not null.
	 */
	public FormLayoutDataBuilder after(Control leftOf, Control topOf) {
		left(new FormAttachment(leftOf, spacingX, SWT.RIGHT));
		if (topOf != null) {
			top(new FormAttachment(topOf, 0, SWT.TOP));
		}
		return this;
	}

	/**
	 * Reaches right up to the control.
	 */
	public FormLayoutDataBuilder extend(Control c) {
		// The negative offset leaves spacingX between this control's right side and c's left side.
		return right(new FormAttachment(c, -spacingX, SWT.LEFT));
	}

	/**
	 * In the column of anchor (left sides lined up), on the row of rowOf (tops lined up).
	 */
	public FormLayoutDataBuilder next(Control anchor, Control rowOf) {
		leftSide(anchor);
		return top(new FormAttachment(rowOf, 0, SWT.TOP));
	}

	/**
	 * Shows the control, or hides it and gives it no size so controls attached to it close up.
	 */
	public FormLayoutDataBuilder include(boolean include) {
		// A template or a disposed control is left untouched.
		if (control == null || control.isDisposed()) {
			return this;
		}
		if (include) {
			Object saved = control.getData(EXCLUDED_SIZE);
			if (saved instanceof int[]) {
				int[] size = (int[]) saved;
				data.width = size[0];
				data.height = size[1];
				control.setData(EXCLUDED_SIZE, null);
			}
		} else if (control.getData(EXCLUDED_SIZE) == null) {
			// For example, width SWT.DEFAULT and height 20 are saved as {-1, 20}, and
			// include(true) restores them and clears the key. The size is kept on the control, so
			// any builder for that control can restore it.
			control.setData(EXCLUDED_SIZE, new int[] { data.width, data.height });
			data.width = 0;
			data.height = 0;
		}
		// Size changes in FormData take effect on the parent's next layout.
		control.setVisible(include);
		return this;
	}

	public FormLayoutDataBuilder visible(boolean visible) {
		return include(visible);
	}
}
