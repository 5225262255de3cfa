/*
 * Builds forms on a MigLayout. The constructor installs the given constraints on the composite at
 * once through a MigLayoutBuilder, and layout(control) wraps the constraint map kept on each
 * control. Child forms get a MigLayout with no constraints and this form's font.
 */
package com.renrilin.swt.layout;

import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * A form builder on a MigLayout: layout() sets up the layout, layout(control) the constraints
 * of one control.
 */
public class MigFormBuilder extends AbstractFormBuilder {

	private final MigLayoutBuilder layout;

	public MigFormBuilder(AppComposite composite, MigLayout migLayout, Font font) {
		super(composite, font);
		this.layout = new MigLayoutBuilder(composite, migLayout);
	}

	public MigLayoutBuilder layout() {
		return layout;
	}

	public MigLayoutDataBuilder layout(Control c) {
		return new MigLayoutDataBuilder(c);
	}

	public MigLayoutDataBuilder layout(AbstractFormBuilder form) {
		return layout(form.getComposite());
	}

	public Text createTextInput(int width) {
		Text textInput = createTextInput();
		// A width of 150 becomes the constraint "width 150px"; the null height keeps any height
		// set earlier.
		layout(textInput).size(width + "px", null);
		return textInput;
	}

	/**
	 * A child composite with a MigLayout of its own, using this form's font.
	 */
	public MigFormBuilder createForm() {
		AppComposite c = createChild();
		return new MigFormBuilder(c, new MigLayout(), getFont());
	}
}
