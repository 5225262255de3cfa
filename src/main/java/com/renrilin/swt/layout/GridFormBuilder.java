/*
 * Builds forms on an SWT GridLayout. The builder holds one GridLayoutBuilder for its composite's
 * grid, and each layout(control) call wraps that control's own GridData, so cell settings live on
 * the controls and every wrapper for a control sees the same values. Controls made by the
 * inherited creation methods take grid cells in the order they are created, and the width variants
 * then give them a width hint. createForm nests a child composite with a fresh grid and this
 * form's font, which is how sections with other column counts are built inside one form.
 */
package com.renrilin.swt.layout;

import com.renrilin.swt.component.AppComposite;
import com.renrilin.utils.LangUtils;

import java.lang.reflect.Constructor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A form builder on a GridLayout: layout() sets up the grid, layout(control) the cell of one
 * control.
 */
public class GridFormBuilder extends AbstractFormBuilder {
	private static final Logger log = Logger.getLogger(GridFormBuilder.class.getName());

	private final GridLayoutBuilder layout;

	/**
	 * Uses the configured implementation class of GridFormBuilder when there is one, else a plain
	 * GridFormBuilder; a failure to make it is logged and falls back the same way.
	 */
	public static GridFormBuilder createInstance(AppComposite composite) {
		// getImplClass is asked for a replacement of GridFormBuilder; a null answer means no other
		// class is used.
		Class<?> implClass = LangUtils.getImplClass(GridFormBuilder.class, GridFormBuilder.class);
		if (implClass == null) {
			return new GridFormBuilder(composite);
		}
		try {
			// The class needs a public constructor that takes an AppComposite. A missing
			// constructor, a constructor that throws, or a class that is not a GridFormBuilder
			// (the cast then throws) all land in the catch below.
			Constructor<?> constructor = implClass.getConstructor(new Class[] { AppComposite.class });
			return (GridFormBuilder) constructor.newInstance(new Object[] { composite });
		} catch (Throwable e) {
			log.log(Level.WARNING, "Unable to create " + GridFormBuilder.class.getName() + ", " + e.toString(), e);
			return new GridFormBuilder(composite);
		}
	}

	public GridFormBuilder(AppComposite composite) {
		// The GridLayoutBuilder installs a GridLayout on the composite unless it already has one,
		// and the null font goes on to AbstractFormBuilder.
		this(composite, new GridLayoutBuilder(composite), null);
	}

	public GridFormBuilder(AppComposite composite, GridLayoutBuilder layout) {
		this(composite, layout, null);
	}

	public GridFormBuilder(AppComposite composite, GridLayoutBuilder layout, Font font) {
		super(composite, font);
		this.layout = layout;
	}

	public GridLayoutBuilder layout() {
		return layout;
	}

	public GridLayoutDataBuilder layout(Control c) {
		// A new wrapper on each call still edits one cell, because the GridData is stored on the
		// control: layout(x).span(2) followed later by layout(x).fill(true, false) changes the
		// same GridData.
		return new GridLayoutDataBuilder(c);
	}

	/**
	 * The cell of another form's composite.
	 */
	public GridLayoutDataBuilder layout(AbstractFormBuilder form) {
		return layout(form.getComposite());
	}

	/**
	 * Lays out the form's composite.
	 */
	public void layout(boolean changed, boolean all) {
		getComposite().layout(changed, all);
	}

	public Label createLabel(String text, int style) {
		// Passes an empty argument array, so the text goes through the three-argument overload
		// with no extra arguments.
		return createLabel(text, style, new Object[0]);
	}

	/**
	 * Leaves the next cell empty; the empty label that fills it is returned.
	 */
	public Label skip() {
		// GridLayout places controls one cell after another, so only a placeholder control moves
		// the next control on by a cell.
		return createLabel();
	}

	public Text createTextInput(int width) {
		Text textInput = createTextInput();
		// SWT.DEFAULT leaves the height to the text itself: a width of 200 gives widthHint 200 and
		// heightHint -1.
		layout(textInput).size(width, SWT.DEFAULT);
		return textInput;
	}

	public Text createPasswordInput(int width) {
		Text textInput = createPasswordInput();
		layout(textInput).size(width, SWT.DEFAULT);
		return textInput;
	}

	public GridFormBuilder createForm() {
		// Uses one column and the default style, so the children stack one per row.
		return createForm(null, 1, getDefaultStyle());
	}

	public GridFormBuilder createForm(int columns) {
		return createForm(null, columns, getDefaultStyle());
	}

	public GridFormBuilder createForm(int columns, int style) {
		return createForm(null, columns, style);
	}

	public GridFormBuilder createForm(String id, int columns) {
		return createForm(id, columns, getDefaultStyle());
	}

	/**
	 * A child composite with its own grid of the given columns, using this form's font.
	 */
	public GridFormBuilder createForm(String id, int columns, int style) {
		AppComposite c = createChild(id, style);
		// The new GridLayoutBuilder reuses a GridLayout already on c or installs one, and columns
		// then sets its numColumns.
		GridFormBuilder form = new GridFormBuilder(c, new GridLayoutBuilder(c), getFont());
		form.layout().columns(columns);
		return form;
	}
}
